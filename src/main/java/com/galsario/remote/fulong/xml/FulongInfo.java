/*
 * Maps an info element: its text and two attributes, each optional and so possibly null. Which
 * ones a reply fills depends on its kind: text for a notification, credential and host for a
 * service.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The info element: a notification's text, or a service's credential and host.
 */
@Root(name = "info")
public class FulongInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Text(required = false)
    private String text;

    @Attribute(required = false)
    private String credential;

    @Attribute(required = false)
    private String host;

    public String getText() {
        return text;
    }

    public String getCredential() {
        return credential;
    }

    public String getHost() {
        return host;
    }
}
