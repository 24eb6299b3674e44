/*
 * Maps a suggestion reply whose token children, each read as a plain string, sit inline; with no
 * token, getToken returns null.
 */
package com.galsario.remote.fulong.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Tokens offered instead of a taken one.
 */
@Root
public class FulongServiceSuggestionXML {

    @ElementList(inline = true, entry = "token", required = false)
    private List<String> token;

    public List<String> getToken() {
        return token;
    }
}
