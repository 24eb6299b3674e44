/*
 * Holds what the client knows about one remote server: identity, address and port, keys,
 * resolution choice, touch mode, share and meeting state, and a status pack that is created on
 * first use. Address handling runs from setMacAddr through updateMacIP into the checked macIP
 * field. Resolution handling needs setMacResolution and then calculateWidthAndHeight before the
 * width and height getters return anything useful. The isSame* methods each compare one field of
 * two beans and feed isSameIpPortPair. toContentValue chooses the columns that get stored, and
 * toString masks key material for logging.
 */
package com.galsario.remote.bean;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.StPattern;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Cloneable gives shallow copies through clone(). Serializable also covers the inner BEServerPack,
 * which is non-static and so is written together with its link back to the owning ServerBean.
 */
public class ServerBean implements Serializable, Cloneable {
    /**
     * Server platform codes read by getServerType. Values 0 to 6 map to names;
     * SERVER_TYPE_UNDEFINED and any other value give "Unknown".
     */
    public static final int SERVER_TYPE_IPAD = 0;
    public static final int SERVER_TYPE_IPHONE = 1;
    public static final int SERVER_TYPE_ANDROID = 2;
    public static final int SERVER_TYPE_MAC = 3;
    public static final int SERVER_TYPE_LINUX = 4;
    public static final int SERVER_TYPE_WIN = 5;
    public static final int SERVER_TYPE_IPODTOUCH = 6;
    public static final int SERVER_TYPE_UNDEFINED = -1;
    /**
     * RDP target codes kept in macRDPType. The constructor starts at MAC_RDP_NONE, and toString
     * prints the raw number.
     */
    public static final int MAC_RDP_NONE = 0x0;
    public static final int MAC_RDP_DESKTOP = 0x01;
    public static final int MAC_RDP_APPLICATION = 0x02;
    public static final int MAC_RDP_IE_BROWSER = 0x03;
    public static final int MAC_RDP_WORD = 0x04;
    public static final int MAC_RDP_EXCEL = 0x05;
    public static final int MAC_RDP_PPT = 0x06;
    public static final int MAC_RDP_ONE_NOTE = 0x07;
    public static final int MAC_RDP_PUBLISHER = 0x08;
    public static final int MAC_RDP_VISIO = 0x09;
    public static final int MAC_RDP_AUTOCAD = 0x0A;
    /**
     * Network device kinds kept in macNetDevType, which starts at NETDEV_TYPE_UNKNOWN.
     */
    public static final int NETDEV_TYPE_UNKNOWN = -1;
    public static final int NETDEV_TYPE_LAN = 0;
    public static final int NETDEV_TYPE_WLAN = 1;
    public static final int NETDEV_TYPE_WWAN = 2;
    /**
     * Connection mode codes for macWorkType. A new bean starts at WORK_TYPE_UNKNOWN.
     */
    public static final int WORK_TYPE_UNKNOWN = 0;
    public static final int WORK_TYPE_DIRECT = 1;
    public static final int WORK_TYPE_RELAY = 2;
    public static final int SAVE_TYPE_UNKNOWN = 0;
    public static final int SAVE_TYPE_MANUAL_ADDED = 1;

    /**
     * Bit flags combined in macForceAuth. ServerStatusBean.isPWDRequired tests SPID and SECURITY
     * together, so 0x05 or 0x04 means a password is needed, while 0x02 alone does not.
     */
    public static final int FORCE_AUTH_MASK_NONE = 0x00;
    public static final int FORCE_AUTH_MASK_SPID = 0x01;
    public static final int FORCE_AUTH_MASK_SYSTEM = 0x02;
    public static final int FORCE_AUTH_MASK_SECURITY = 0x04;

    /**
     * Capability bits read by setMacIsLanSSL(long). Only bit 0x01 is tested.
     */
    public static final int IRIS_CAPABILITY_NONE = 0x00;
    public static final int IRIS_CAPABILITY_SSL_LAN = 0x01;

    /**
     * Public, and if never set it reads 0, which is SERVER_TYPE_IPAD rather than
     * SERVER_TYPE_UNDEFINED.
     */
    public int macServerType;
    private static final long serialVersionUID = 1L;
    private String macUid;
    private String macKind;
    private String macSCUUid;
    private String macName;
    /**
     * The key arrays are stored by reference, not copied, and toString only reports whether each
     * one is set.
     */
    private byte[] macHelloKey;
    private byte[] macProbeKey;
    private byte[] macAuthKey;
    /**
     * Numeric IP derived from macAddr by updateMacIP; macAddr itself may be a host name.
     */
    private String macIP;
    private String macAddr;
    private byte[] macHWAddr;
    private String macResolution;
    private String macPwd;
    private String macRelayKey;
    private String macSessionNickName;
    private int macNetDevType = NETDEV_TYPE_UNKNOWN;
    private int macWorkType = WORK_TYPE_UNKNOWN;
    /**
     * Default port, which setMacPortString also restores before it parses.
     */
    private int macPort = 6783;
    private int macResolutionWidth; // resolutionWidth
    private int macResolutionHeight; // resolutionHeight
    private boolean macOnline;
    private boolean macIsGroup = false;
    private boolean macLanSSL = false;
    /**
     * Three states: null means meeting support is not known, and isSupportMeeting reports that as
     * false; TRUE and FALSE give the server's meeting state.
     */
    private Boolean macIsMeeting = null;
    private boolean macRequestMeeting = false;
    /**
     * Created on the first setMacServerStatus call; while it is null, getMacServerStatus returns
     * false.
     */
    private BEServerPack macBePack;
    private int macRDPType = MAC_RDP_NONE;
    private boolean macLocalRelay = false;
    private int macForceAuth;
    /**
     * toContentValue stores this value's ordinal, so reordering the TouchMode constants changes
     * the stored numbers.
     */
    private SessionEventHandler.TouchMode macSessionTouchMode = SessionEventHandler.TouchMode.UNDEFINED_MODE;
    private boolean macIsShared = false;

    private String macSharedToken;
    private String macSharedCredential;
    private boolean mUseApiAddr;

    /**
     * Non-static inner class holding the server status; each instance keeps a reference to the
     * ServerBean that created it.
     */
    public class BEServerPack implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean macServerStatus = false;
    }

    /**
     * Resolution starts as "server_native", which calculateWidthAndHeight maps to 0 by 0.
     */
    public ServerBean() {
        macResolutionWidth = 0;
        macResolutionHeight = 0;
        macResolution = "server_native";
        macRDPType = MAC_RDP_NONE;
    }

    public String getMacName() {
        return macName;
    }

    public void setMacName(String macName) {
        this.macName = macName;
    }

    public byte[] getMacHWAddr() {
        return macHWAddr;
    }

    public void setMacSCUUID(String macSCUUid) {
        this.macSCUUid = macSCUUid;
    }

    public String getMacSCUUID() {
        return this.macSCUUid;
    }

    public void setMacHelloKey(byte[] macHelloKey) {
        this.macHelloKey = macHelloKey;
    }

    public byte[] getMacHelloKey() {
        return this.macHelloKey;
    }

    public void setMacAuthKey(byte[] macAuthKey) {
        this.macAuthKey = macAuthKey;
    }

    public byte[] getMacAuthKey() {
        return this.macAuthKey;
    }

    public void setSharedCredential(String setSharedCredential) {
        this.macSharedCredential = setSharedCredential;
    }

    public String getSharedCredential() {
        return this.macSharedCredential;
    }

    public void setSharedToken(String setSharedToken) {
        this.macSharedToken = setSharedToken;
    }

    public String getSharedToken() {
        return this.macSharedToken;
    }

    /**
     * Formats the hardware address as colon-separated upper-case hex. For example, {0x00, 0x1A,
     * (byte)0xF3} builds "00:1A:F3:", the last colon becomes a space, and trim drops it, giving
     * "00:1A:F3". %X formats a Byte as its unsigned value, so 0xF3 prints as F3. A null array
     * throws inside the loop and an empty one fails at setCharAt(-1); both are caught and give
     * "NULL".
     */
    public String getMacHWAddrString() {
        StringBuffer HWAddrBuff = new StringBuffer();

        try {
            for (byte b : macHWAddr) {
                HWAddrBuff.append(String.format("%02X:", b));
            }
            HWAddrBuff.setCharAt(HWAddrBuff.length() - 1, ' ');
        } catch (Exception e) {
            HWAddrBuff.append("NULL");
        }
        return HWAddrBuff.toString().trim();
    }

    public void setMacHWAddr(byte[] macHWAddr) {
        this.macHWAddr = macHWAddr;
    }

    public boolean isShared() {
        return macIsShared;
    }

    public void setIsShared(boolean isShared) {
        this.macIsShared = isShared;
    }

    public Boolean isMeeting() {
        return macIsMeeting;
    }

    public boolean isSupportMeeting() {
        return macIsMeeting != null;
    }

    public void setIsMeeting(Boolean isMeeting) {
        this.macIsMeeting = isMeeting;
    }

    public boolean isRequestMeeting() {
        return macRequestMeeting;
    }

    public void setRequestMeeting(boolean isRequestMeeting) {
        this.macRequestMeeting = isRequestMeeting;
    }

    public boolean isGroup() {
        return macIsGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.macIsGroup = isGroup;
    }

    /**
     * Fills macIP from macAddr. It does nothing when there is no address or when macIP already
     * passes StPattern.isIpAddress. An address that is itself an IP is copied as is. Otherwise
     * InetAddress.getByName resolves the host name, which can block on a DNS lookup.
     */
    public void updateMacIP() {
        if (macAddr == null)
            return;
        else if (macIP != null) {
            if (StPattern.isIpAddress(macIP))
                return;
        }

        if (StPattern.isIpAddress(macAddr)) {
            setMacIP(macAddr);
        } else {
            try {
                InetAddress addr = InetAddress.getByName(macAddr);
                setMacIP(addr.getHostAddress());
            } catch (UnknownHostException e) {
                // Leaves macIP null, so a later call tries the lookup again.
                setMacIP(null);
            }
        }

    }

    public void setMacKind(String macKind) {
        this.macKind = macKind;
    }

    public String getMacKind() {
        return macKind;
    }

    public String getMacIP() {
        return macIP;
    }

    /**
     * Stores only strings that StPattern.isIpAddress accepts. A host name or null clears macIP
     * instead of keeping the old value.
     */
    public void setMacIP(String macIP) {
        if (macIP == null) {
            this.macIP = null;
            return;
        }

        if (StPattern.isIpAddress(macIP)) {
            this.macIP = macIP;
        } else {
            this.macIP = null;
        }
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getMacPwd() {
        return macPwd;
    }

    public void setMacPwd(String macPwd) {
        this.macPwd = macPwd;
    }

    public String getMacRelayKey() {
        return macRelayKey;
    }

    public void setMacRelayKey(String macRelayKey) {
        this.macRelayKey = macRelayKey;
    }

    public int getMacNetDevType() {
        return macNetDevType;
    }

    public void setMacNetDevType(int macNetDevType) {
        this.macNetDevType = macNetDevType;
    }

    public int getMacPort() {
        return macPort;
    }

    /**
     * Integer.toString cannot fail, so this always returns the port as text, e.g. "6783"; the
     * catch never leaves null.
     */
    public String getMacPortString() {
        String portS = null;
        try {
            portS = Integer.toString(macPort);
        } catch (Exception e) {
        }

        return portS;
    }

    public void setMacPort(int macPort) {
        this.macPort = macPort;
    }

    /**
     * Resets to 6783 before parsing, so bad input falls back to the default rather than to the
     * previous port: "abc" or null leaves 6783, while "3389" sets 3389. There is no range check,
     * so "-1" is stored as it is.
     */
    public void setMacPortString(String macPortStr) {
        try {
            this.macPort = 6783;
            this.macPort = Integer.parseInt(macPortStr);
        } catch (Exception e) {
        }
    }

    public String getMacResolution() {
        return macResolution;
    }

    public void setMacResolution(String macResolution) {
        this.macResolution = macResolution;
    }

    /**
     * Turns the macResolution key into pixel sizes for getResolutionWidth and getResolutionHeight.
     * It must be called again after setMacResolution, because the setter does not update them.
     * Fixed keys such as "1366_768" give 1366 by 768. Any other key, including the default
     * "server_native" and null, gives 0 by 0.
     */
    public void calculateWidthAndHeight() {
        if ("800_600".equals(macResolution)) {
            macResolutionWidth = 800;
            macResolutionHeight = 600;
        } else if ("1024_600".equals(macResolution)) {
            macResolutionWidth = 1024;
            macResolutionHeight = 600;
        } else if ("1024_768".equals(macResolution)) {
            macResolutionWidth = 1024;
            macResolutionHeight = 768;
        } else if ("1280_720".equals(macResolution)) {
            macResolutionWidth = 1280;
            macResolutionHeight = 720;
        } else if ("1280_768".equals(macResolution)) {
            macResolutionWidth = 1280;
            macResolutionHeight = 768;
        } else if ("1280_800".equals(macResolution)) {
            macResolutionWidth = 1280;
            macResolutionHeight = 800;
        } else if ("1366_768".equals(macResolution)) {
            macResolutionWidth = 1366;
            macResolutionHeight = 768;
        } else if ("1920_1080".equals(macResolution)) {
            macResolutionWidth = 1920;
            macResolutionHeight = 1080;
        } else if ("client_native".equals(macResolution)) {
            // client_native uses the device screen in landscape order: a 1080 by 2400 portrait
            // display gives width 2400 and height 1080. If the metrics lookup throws, 1024 by 768
            // is used instead.
            try {
                DisplayMetrics d = Common.getDisplayMetrics();
                macResolutionWidth = Math.max(d.widthPixels, d.heightPixels);
                macResolutionHeight = Math.min(d.widthPixels, d.heightPixels);
            } catch (Exception e) {
                macResolutionWidth = 1024;
                macResolutionHeight = 768;
            }
        } else {
            macResolutionWidth = 0;
            macResolutionHeight = 0;
        }
    }

    public int getResolutionWidth() {
        return macResolutionWidth;
    }

    public int getResolutionHeight() {
        return macResolutionHeight;
    }

    public boolean getMacOnline() {
        return macOnline;
    }

    public void setMacOnline(boolean macOnline) {
        this.macOnline = macOnline;
    }

    public boolean getMacIsLanSSL() {
        return macLanSSL;
    }

    public void setMacIsLanSSL(boolean lanSSL) {
        this.macLanSSL = lanSSL;
    }

    /**
     * Derives the flag from a capability word: 0x03 has bit 0x01 set and gives true, while 0x02
     * gives false. An int argument widens to this overload, not to the boolean one.
     */
    public void setMacIsLanSSL(long macCapabilityFlag) {
        if (IRIS_CAPABILITY_SSL_LAN == (macCapabilityFlag & (long) IRIS_CAPABILITY_SSL_LAN))
            this.macLanSSL = true;
        else
            this.macLanSSL = false;
    }

    public void setMacBeServerPack(BEServerPack bePack) {
        this.macBePack = bePack;
    }

    public BEServerPack getMacBeServerPack() {
        return this.macBePack;
    }

    // ----------- bePack --------------//
    public boolean getMacServerStatus() {

        if (macBePack == null) {
            return false;
        }

        return macBePack.macServerStatus;
    }

    /**
     * Creates the pack on first use. It is synchronized so that two first calls cannot each create
     * a pack and lose one of the writes.
     */
    public synchronized void setMacServerStatus(boolean f) {
        if (macBePack == null) {
            macBePack = new ServerBean.BEServerPack();
        }

        macBePack.macServerStatus = f;
    }

    public int getMacServerType() {
        return macServerType;
    }

    public void setMacServerType(int macServerType) {
        this.macServerType = macServerType;
    }

    public String getMacUid() {
        return macUid;
    }

    public void setMacUid(String macUid) {
        this.macUid = macUid;
    }

    public int getMacWorkType() {
        return macWorkType;
    }

    public void setLocalRelay(boolean isLocalRelay) {
        this.macLocalRelay = isLocalRelay;
    }

    public boolean isLocalRelay() {
        return this.macLocalRelay;
    }

    public void setMacWorkType(int workType) {
        this.macWorkType = workType;
    }

    public void setMacSessionTouchMode(SessionEventHandler.TouchMode touchMode) {
        this.macSessionTouchMode = touchMode;
    }

    public SessionEventHandler.TouchMode getMacSessionTouchMode() {
        return this.macSessionTouchMode;
    }

    public void setMacSessionNickName(String nickName) {
        this.macSessionNickName = nickName;
    }

    public String getMacSessionNickName() {
        return this.macSessionNickName;
    }

    public int getMacForceAuth() {
        return macForceAuth;
    }

    public void setMacForceAuth(int forceAuth) {
        this.macForceAuth = forceAuth;
    }

    /**
     * Shallow copy from Object.clone: the byte arrays and macBePack are shared with the original.
     * Once a pack exists, setMacServerStatus on a copy also changes the original. The class
     * implements Cloneable, so super.clone does not throw here and null is not returned.
     */
    @Override
    public Object clone() {
        Object o = null;

        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {

        }

        return o;
    }

    /**
     * Maps the stored fields to column values; the IP, online state, keys, password and share data
     * are not included. TouchMode is stored as its ordinal, so macSessionTouchMode must be
     * non-null here.
     */
    public ContentValues toContentValue() {

        ContentValues cv = new ContentValues();

        cv.put("Name", macName);
        cv.put("UUID", macUid);
        cv.put("Resolution", macResolution);
        cv.put("Port", macPort);
        cv.put("Auth", macForceAuth);
        cv.put("Address", macAddr);
        cv.put("MACAddress", macHWAddr);
        cv.put("TouchMode", macSessionTouchMode.ordinal());

        return cv;
    }

    /**
     * Debug line. Relay key, shared token, hello key and probe key show only as "***" or "null";
     * the password, auth key and shared credential are left out.
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("<");
        sb.append(Integer.toHexString(this.hashCode()));

        sb.append(" name:[" + macName + "]");
        sb.append(" online:" + macOnline);
        sb.append(" addr:" + macAddr);
        sb.append(" IP:" + macIP);
        sb.append(" HWAddr:" + "[" + getMacHWAddrString() + "]");
        sb.append(" Port:" + macPort);
        sb.append(" UUID:" + macUid);
        sb.append(" Kind:" + macKind);
        sb.append(" SC_UUID:" + macSCUUid);
        sb.append(" relayKey:" + (macRelayKey != null ? "***" : "null"));
        sb.append(" localRelay:" + macLocalRelay);

        sb.append(" netDevType:" + macNetDevType);
        sb.append(" workType:" + macWorkType);
        sb.append(" isGroup:" + macIsGroup);
        sb.append(" isSupportLanSSL:" + macLanSSL);
        sb.append(" isShared:" + macIsShared);
        sb.append(" sharedToken:" + (macSharedToken != null ? "***" : "null"));

        sb.append(" serverType:" + macServerType);
        sb.append(" serverStatus:" + getMacServerStatus());
        sb.append(" resolution:" + macResolution);

        sb.append(" force_auth:" + macForceAuth);
        sb.append(" " + "TouchMode:" + macSessionTouchMode);
        sb.append(" " + "NickName:" + macSessionNickName);
        sb.append(" " + "RDPType:" + macRDPType);
        sb.append(" helloKey:" + (macHelloKey != null ? "***" : "null"));
        sb.append(" probeKey:" + (macProbeKey != null ? "***" : "null"));

        sb.append(">");

        return sb.toString();
    }

    public String toLessString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<");
        sb.append(Integer.toHexString(this.hashCode()));

        sb.append(" name:[" + macName + "]");
        sb.append(" IP:" + "[" + macIP + ":" + macPort + "]");
        sb.append(" Kind:" + macKind);

        sb.append(" relayKey:" + macRelayKey);
        sb.append(" localRelay:" + macLocalRelay);

        sb.append(" workType:" + macWorkType);
        sb.append(" isOnline:" + Boolean.toString(macOnline));
        sb.append(" isGroup:" + Boolean.toString(macIsGroup));
        sb.append(" isShared:" + Boolean.toString(macIsShared));

        sb.append(" isMeeting:" + macIsMeeting);

        sb.append(">");

        return sb.toString();
    }

    /**
     * The isSame* checks are one-sided. An empty value on the argument gives false even when this
     * bean holds the same empty value, while a null on this bean simply fails the comparison. UID
     * and kind compare ignoring case, so "AbC" matches "abc".
     */
    public boolean isSameUid(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            f = (TextUtils.isEmpty(serverBean.getMacUid()) ? false : serverBean.getMacUid().equalsIgnoreCase(getMacUid()));
        }

        return f;
    }

    public boolean isSameKind(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            f = (TextUtils.isEmpty(serverBean.getMacKind()) ? false : serverBean.getMacKind().equalsIgnoreCase(getMacKind()));
        }

        return f;
    }

    public boolean isSameIp(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            // The IP is compared exactly, as text.
            f = (TextUtils.isEmpty(serverBean.getMacIP()) ? false : serverBean.getMacIP().equals(getMacIP()));
        }

        return f;
    }

    public boolean isSameHWAddr(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            // Arrays.equals compares contents and returns false when only this bean's array is
            // null.
            f = (serverBean.getMacHWAddr() == null ? false : Arrays.equals(getMacHWAddr(), serverBean.getMacHWAddr()));
        }

        return f;
    }

    public boolean isSameAddr(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            f = (TextUtils.isEmpty(serverBean.getMacAddr()) ? false : serverBean.getMacAddr().equals(getMacAddr()));
        }

        return f;
    }

    public boolean isSamePort(ServerBean serverBean) {
        boolean f = false;

        if (serverBean != null) {
            // A port of 0 on the argument never matches.
            f = (serverBean.getMacPort() == 0 ? false : serverBean.getMacPort() == getMacPort());
        }

        return f;
    }

    public boolean isSameIpPortPair(ServerBean serverBean) {
        return isSameIp(serverBean) && isSamePort(serverBean);
    }

    /*-----------------------------------------------------------------------*/

    public int getMacRDPType() {
        return this.macRDPType;
    }

    public void setMacRDPType(int rdpType) {
        this.macRDPType = rdpType;
    }

    public void setMacProbeKey(byte[] probeKey) {
        this.macProbeKey = probeKey;
    }

    public byte[] getMacProbeKey() {
        return this.macProbeKey;
    }

    public void setMacUseApiAddr(boolean useApiAddr) {
        this.mUseApiAddr = useApiAddr;
    }

    public boolean getMacUseApiAddr() {
        return this.mUseApiAddr;
    }

    /**
     * Display name for a server type code; SERVER_TYPE_UNDEFINED falls through to "Unknown".
     */
    public static final String getServerType(int type) {
        switch (type) {
            case SERVER_TYPE_IPAD:
                return "IPad";
            case SERVER_TYPE_IPHONE:
                return "IPhone";
            case SERVER_TYPE_ANDROID:
                return "Android";
            case SERVER_TYPE_MAC:
                return "MAC";
            case SERVER_TYPE_LINUX:
                return "Linux";
            case SERVER_TYPE_WIN:
                return "Windows";
            case SERVER_TYPE_IPODTOUCH:
                return "IPodTouch";
        }
        return "Unknown";
    }

}
