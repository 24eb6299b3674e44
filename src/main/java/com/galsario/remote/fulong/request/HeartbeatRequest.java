/*
 * Builds an authenticated PUT to server/<device uuid>.xml with request code 3, whose body is a
 * FulongHeartbeatXML object serialized to an XML string by the Simple XML Persister. For
 * Code.init, the object is filled with the server name, OS, uptime and one contact for each usable
 * IPv4 address on the device's network interfaces. For any other code no field is assigned here,
 * so the serialized object keeps its own defaults. Addresses are read once at construction, so the
 * body reflects the interfaces present at that moment.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;
import com.galsario.remote.fulong.xml.FulongHeartbeatXML;
import com.galsario.remote.fulong.xml.FulongHeartbeatXML.Code;
import com.galsario.remote.fulong.xml.FulongHeartbeatXML.InterfaceContactXML;
import com.galsario.remote.fulong.xml.HardwareAddr;
import com.galsario.remote.fulong.xml.PeerOS;
import com.galsario.remote.fulong.xml.Transforms;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class HeartbeatRequest extends BaseRequest {
    public HeartbeatRequest(FulongSettings settings, Code code, String serverName, int port) {
        super(settings);

        setRequestCode(3);
        setMethod(HttpMethod.PUT);
        setPath(String.format("server/%s.xml", settings.getUuid()));
        setAuthRequired(true);

        FulongHeartbeatXML heartbeatXML = new FulongHeartbeatXML();
        if (code == Code.init) {
            InetAddress inetAddress = null;
            InterfaceContactXML contactXML = null;

            heartbeatXML.eCode = Code.init;
            heartbeatXML.eOS = PeerOS.Android;
            heartbeatXML.force_auth = 0;
            heartbeatXML.mName = serverName;
            heartbeatXML.uptime = 1;

            ArrayList<InterfaceContactXML> contacts = new ArrayList<>();

            //Get IPv4 address
            try {
                // Every address of every interface is checked; an interface with two qualifying
                // IPv4 addresses yields two contacts, both with the same port.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        inetAddress = enumIpAddr.nextElement();

                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() &&
                                !inetAddress.isAnyLocalAddress() && inetAddress instanceof Inet4Address) {
                            contactXML = new InterfaceContactXML();

                            contactXML.mAddress = (Inet4Address)inetAddress;
                            contactXML.port = port;
                            contactXML.name = intf.getName();
                            // Every contact is tagged WLAN, whatever interface it came from.
                            contactXML.eType = InterfaceContactXML.Type.WLAN;
                            // A failed hardware-address lookup leaves mHardwareAddr null, but the
                            // contact is still added.
                            try {
                                contactXML.mHardwareAddr = new HardwareAddr(intf.getHardwareAddress());
                            } catch (SocketException e) {
                                //Ignore and left mHardwareAddr as null
                            }
                            contacts.add(contactXML);
                        }
                    }
                }
            } catch (SocketException e) {
                // If listing the interfaces fails, the contacts gathered so far, possibly none,
                // are still sent.
                e.printStackTrace();
            }
            heartbeatXML.contacts = contacts;
        }
        //Marshal heartbeatXml to a xml string
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The Persister uses the matcher from Transforms to convert field types to text.
        Serializer serializer = new Persister(Transforms.getMatcher());
        try {
            serializer.write(heartbeatXML, out);
            setBody(out.toString());
        } catch (Exception e) {
            // A serialization failure aborts construction with an unchecked exception.
            throw new IllegalStateException("Marshal XML failed", e);
        }

        // Makes buildEntity tag the XML string body as application/xml.
        setContentType(StHttpRequest.CONTENT_TYPE_XML);
    }
}
