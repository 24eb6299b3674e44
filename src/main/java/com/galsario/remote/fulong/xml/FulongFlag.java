/*
 * Maps a flag element to its text content, which the Text annotation marks as required.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "flag")
public class FulongFlag implements Serializable {

    private static final long serialVersionUID = 1L;

    @Text
    private String flag;

    public String getFlag() {
        return flag;
    }
}
