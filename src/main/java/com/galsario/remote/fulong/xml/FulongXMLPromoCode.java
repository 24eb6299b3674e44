/*
 * Maps a promo code element whose text content is the code and whose optional until attribute is
 * kept as raw text.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class FulongXMLPromoCode {

	@Attribute(name = "until", required = false)
	private String until;

	@Text
	private String code;

	public String getUntil() { return until; }
	public String getCode() { return code; }

}
