package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * An entry of a server's remotewakeup list; nothing reads its content.
 */
@Root
public class FulongWakeupInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
