/*
 * Maps an error element; its text content, null when absent, is the message.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "error")
public class FulongError {

    @Text(required = false)
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }
}
