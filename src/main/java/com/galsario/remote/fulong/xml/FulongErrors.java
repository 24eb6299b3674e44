/*
 * Collects the error and flag elements of an error document and returns them as string lists, one
 * entry per element. Error elements sit directly under the root because they are inline, while
 * flags are wrapped in their own list element.
 */
package com.galsario.remote.fulong.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class FulongErrors {

    @ElementList(inline = true, required = false)
    private List<FulongError> error;

    @ElementList(required = false)
    private List<FulongFlag> flags;


    /**
     * Cached lists reused by the getters: each call clears and refills the same instance, so a
     * list returned earlier changes when the getter is called again.
     */
    private List<String> errorMsg;
    private List<String> errorFlags;


    public List<String> getErrorMsg() {
        // With no error elements the result is null, not an empty list; getFlags behaves the same
        // way for flags.
        if(error == null || error.size() <= 0) {
            return null;
        }

        if(errorMsg == null) {
            errorMsg = new ArrayList<String>();
        }
        else {
            errorMsg.clear();
        }

        for(FulongError e : error) {
            errorMsg.add(e.getErrorMsg());
        }
        return errorMsg;
    }

    public List<String> getFlags() {
        if(flags == null || flags.size() <= 0) {
            return null;
        }

        if(errorFlags == null) {
            errorFlags = new ArrayList<String>();
        }
        else {
            errorFlags.clear();
        }

        for(FulongFlag f : flags) {
            errorFlags.add(f.getFlag());
        }

        return errorFlags;
    }
}
