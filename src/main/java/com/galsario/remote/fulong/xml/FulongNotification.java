/*
 * Maps a notification element wrapping an optional info child; getInfo returns null when the reply
 * has none.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "notification")
public class FulongNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private FulongInfo info;

    public FulongInfo getInfo() {
        return info;
    }
}
