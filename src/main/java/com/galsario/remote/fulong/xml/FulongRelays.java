/*
 * Maps a relays element listing relay entries inline as FulongRelayXML; the list is null when none
 * appear.
 */
package com.galsario.remote.fulong.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "relays")
public class FulongRelays {

    @ElementList(inline = true, required = false)
    private List<FulongRelayXML> relay;

    public List<FulongRelayXML> getRelayList() {
        return relay;
    }
}
