package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * An entry of a server's files element; nothing reads its content.
 */
@Root(name = "file")
public class FulongFileSrc implements Serializable {

    private static final long serialVersionUID = 1L;
}
