package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Root;

/**
 * The be-status reply; it is read and dropped, so no content is kept.
 */
@Root
public class FulongSystemcrisis {
}
