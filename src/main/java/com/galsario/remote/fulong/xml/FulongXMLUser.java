/*
 * Maps a user element whose only required attribute is activated; every other attribute, the
 * notification child and the flags list are optional. The getters return the parsed values.
 * isActivated derives a boolean and getFlags a string list, and setNotification can replace the
 * notification after reading.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "user")
public class FulongXMLUser implements Serializable{

    private static final long serialVersionUID = -717190781249153452L;
    @Attribute
    protected String activated;

    @Attribute(required = false)
    private String name;

    @Attribute(required = false)
    private String auth_token;

    @Attribute(required = false)
    private String sta_alias;

    @Element(name = "notification", required = false)
    private FulongNotification notification;
    
    @Attribute(required = false)
    private String created_at;
    
    /**
     * A primitive int, so an absent registered_at reads as 0.
     */
    @Attribute(required = false)
    private int registered_at;

    @Attribute(required = false)
    protected String sc_uuid;

    @Attribute(required = false)
    protected String update_policy;

    @Attribute(required = false)
    protected String role;

    @Attribute(required = false)
    protected String upgrade_streamer;

  @Attribute(required = false)
  protected String relay_only;

  @ElementList(required=false)
  private List<FulongFlag> flags;

  public String getCreatedAt()
    {
        return created_at;
    }
    
    public int getRegisteredAt()
    {
        return registered_at;
    }

  public String getRelayOnly()
  {
    return relay_only;
  }

  public boolean isActivated()
    {
        // Case-sensitive: only exactly "yes" is true, so "Yes" gives false, unlike the
        // case-insensitive checks in FulongServer.
        return activated.equals("yes") ? true : false;
    }

    public String getSCUUId()
    {
        return sc_uuid;
    }
    
    public String getUpdatePolicy()
    {
        return update_policy;
    }
    
    public String getRole()
    {
        return role;
    }
    
    public String getUpgradeStreamer()
    {
        return upgrade_streamer;
    }


    public String getName()
    {
        return name;
    }

    public String getAuthToken()
    {
        return auth_token;
    }

    public String getStaAlias()
    {
        return sta_alias;
    }

  public List<String> getFlags() {
    // With no flags the result is null, not an empty list.
    if(flags == null || flags.size() <= 0) {
        return null;
    }
    
    // A new list is built on each call, so later calls do not change lists returned earlier,
    // unlike the cached lists in FulongErrors.
    List<String> errorFlags = new ArrayList<String>();
    for (FulongFlag f : flags) {
      errorFlags.add(f.getFlag());
    }
  
    return errorFlags;
  }
  
  public FulongNotification getNotification() {
    return notification;
  }

  public void setNotification(FulongNotification notificationIn) {
    this.notification = notificationIn;
  }
}
