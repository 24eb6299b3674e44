/*
 * Holds a message element's optional title attribute and its text content, both returned unchanged
 * by the getters.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class FulongXMLPromoMessage {

	@Attribute(name = "title", required = false) 
	private String title;

	@Text(required = false, empty = "")
	private String text;

	public String getTitle() { return title; }
	public String getText() { return text; }
}
