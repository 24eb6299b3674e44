/*
 * Maps a server element in which the identity, status and security attributes are required and
 * most others optional. It also holds a required contacts list and optional wake-up and
 * file-source children. Several attributes are kept as strings and turned into typed values by
 * getters that fall back on a default instead of throwing.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class FulongServer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String id;

    @Attribute
    private String uuid;

    @Attribute
    private String name;

    @Attribute
    private String os;

    @Attribute(required = false)
    private long capability;

    /**
     * Required, so a server element without a contacts list fails to deserialize.
     */
    @ElementList
    private List<FulongContact> contacts;

    @Attribute
    private String status;

    @Attribute
    private String force_auth;
    
    @Attribute
    private String max_encryption;

    /**
     * A required int, so a non-numeric value fails the whole read, unlike force_auth and os, which
     * their getters parse leniently.
     */
    @Attribute
    private int latestheartbeat;

    @Attribute(required = false)
    private String mode;

    @Attribute(required = false)
    private String pubip;

    @Attribute(required = false)
    private String port;

    @Attribute(required = false)
    private String rdptype;

    @Attribute(required = false)
    private String remotewake;

    @ElementList(name = "remotewakeup", required = false)
    private List<FulongWakeupInfo> remotewakeInfos;

    @Attribute(required = false)
    private String srskey;

    @Element(name = "files", required = false)
    private FulongFileSrcs fileSrcs;

    @Attribute(required = false)
    private String shared_token;

    @Attribute(required = false)
    private Integer meeting;



    public int getForceAuth() {
        int forceAuth = 0;
        try {
            // Missing or non-numeric text leaves 0; for example "1" gives 1 and "yes" gives 0.
            forceAuth = Integer.parseInt(force_auth);
        } catch (Exception e) {
          // forceAuth is 0
        }
        return forceAuth;
    }

    public String getId() {
        return id;
    }

    public boolean getStatus() {
    	// Only "up", in any case, gives true; other statuses such as "down" give false.
    	return "up".equalsIgnoreCase(status);
    }
    public String getUid() {
    	return uuid;
    }
    public String getName() {
    	return name;
    }
    public int getOs() {
    	// -1 marks an os value that is missing or not an integer.
    	int osType = -1;
        try {
        	osType = Integer.parseInt(os);
        } catch (NumberFormatException e) {
    
        }
        return osType;
    }

    public String getMaxEncryption() {
        return max_encryption;
    }

    public int getLatestHeartbeat() {
        return latestheartbeat;
    }

    public List<FulongContact> getContacts() {
        return contacts;
    }

    public String getMode() {
        return mode;
    }

    public String getRdpType() {
        return rdptype;
    }

    public String getPublicIp() {
        return pubip;
    }

    public int getPublicPort() {
        // A missing or non-numeric port attribute gives 0; for example "1234" gives 1234 and ""
        // gives 0.
        int port = 0;
        try {
            port = Integer.parseInt(this.port);
        } catch (Exception e) {
        }
        return port;
    }

    public boolean getRemoteWake() {
        // Only "yes", in any case, turns remote wake on.
        return "yes".equalsIgnoreCase(remotewake);
    }

    public List<FulongWakeupInfo> getRemoteWakeInfos() {
        return remotewakeInfos;
    }

    public String getSRSKey() {
        return srskey;
    }

    public List<FulongFileSrc> getFileSrcList() {
        // Null when the files element is absent; otherwise the list comes from the files wrapper.
        if (fileSrcs == null)
            return null;
        else
            return fileSrcs.getFileSrcList();
    }

    public long getCapability() {
        return this.capability;
    }

    public String getShared_token() {
    	return shared_token;
    }

    public Integer getMeeting() {
        return meeting;
    }


    public Boolean isMeeting() {
        // Three states: null when the meeting attribute is absent, false for 0 or below, and true
        // above 0, so meeting="1" gives true. Unboxing a null result into a boolean throws
        // NullPointerException.
        return (meeting == null ? null : (meeting > 0));
    }

}
