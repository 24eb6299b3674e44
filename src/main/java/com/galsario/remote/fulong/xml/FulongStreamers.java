/*
 * Maps the servers.xml reply. Every child is optional, so each getter can return null. Own and
 * shared servers use the same FulongServer type and differ only in the element they come from.
 */
package com.galsario.remote.fulong.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The servers.xml reply: options, the account's servers, its groups and the servers shared with
 * it.
 */
@Root(name = "streamers")
public class FulongStreamers {

    @Element(required = false)
    private FulongOptions options;

    @ElementList(required = false)
    private List<FulongServer> servers;

    /**
     * Only this list names its element, shared; the other lists take their element names from
     * their field names.
     */
    @ElementList(name = "shared", required = false)
    private List<FulongServer> sharedServers;

    @ElementList(required = false)
    private List<FulongGroup> groups;

    public FulongOptions getOptions() {
        return options;
    }

    public List<FulongServer> getServers() {
        return servers;
    }

    public List<FulongServer> getSharedServers() {
        return sharedServers;
    }

    public List<FulongGroup> getGroups() {
        return groups;
    }
}
