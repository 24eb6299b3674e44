package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One feature of the account. time_left is in seconds; empty or absent means permanent.
 */
@Root(name = "feature")
public class FulongFeature {

    @Attribute
    private String code;

    @Attribute(required = false)
    private String kind;

    @Attribute(required = false)
    private boolean purchasable;

    @Attribute(required = false)
    private String time_left;

    public String getCode() {
        return code;
    }

    public String getKind() {
        return kind;
    }

    public boolean getPurchasable() {
        return purchasable;
    }

    public String getTimeLeft() {
        return time_left;
    }
}
