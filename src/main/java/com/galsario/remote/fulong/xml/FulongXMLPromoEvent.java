/*
 * Maps an event element with a required result attribute and three optional children. A promocode
 * child and a code child are both read as FulongXMLPromoCode, so the code may come back from
 * either getter, and each returns null when its element is absent.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "event") 
public class FulongXMLPromoEvent {

    @Element(name = "promocode", required = false) 
    private FulongXMLPromoCode promocode;

    @Element(name = "code", required = false)
    private FulongXMLPromoCode code;

    @Element(name = "message", required = false)
    private FulongXMLPromoMessage promomessage;

    @Attribute(name = "result")
    private String result; 

    public String getResult() { return result; }
    public FulongXMLPromoCode getPromoCode() { return this.promocode ; }
    public FulongXMLPromoCode getCode() { return this.code ; }
    public FulongXMLPromoMessage getMessage() { return this.promomessage; }
}
