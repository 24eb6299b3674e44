/*
 * Maps a files element holding file entries inline; with no entry the list stays null rather than
 * empty.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "files")
public class FulongFileSrcs implements Serializable {

    private static final long serialVersionUID = 1L;

    @ElementList(inline = true, required = false)
    private List<FulongFileSrc> file;

    public List<FulongFileSrc> getFileSrcList() {
        return file;
    }
}
