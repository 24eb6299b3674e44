/*
 * Looks up features by their code string and decides whether a valid classroom feature is present.
 * The plain classroom code is checked before the joined variant.
 */
package com.galsario.remote;

import com.galsario.remote.bean.FeatureBean;
import com.galsario.remote.fulong.xml.FulongFeature;

import java.util.List;

public class FeatureUtil {
	public static final String ANYWHERE_ACCESS_CODE = "anywhere_access";
	public static final String XPAD_CODE = "xpad";
	public static final String TP_CODE = "tp";
	public static final String TP_JOINED_CODE = "tp_joined";
	public static final String CLASSROOM_CODE = "classroom";
	public static final String CLASSROOM_JOINED_CODE = "classroom_joined";
	
	/**
	 * Returns the first feature whose code matches exactly. It returns null for a null list, a
	 * null code or no match. It is synchronized on the class, so concurrent lookups run one at a
	 * time.
	 */
	public synchronized static FulongFeature findFeature(final List<FulongFeature> features, final String code) {
		if (features == null || code == null)
			return null;
		
		for (FulongFeature f : features) {
			if (f.getCode().equals(code))
				return f;
		}
		return null;
	}
	
	public static boolean hasClassroomFeature(final List<FulongFeature> features) {
		boolean found = false;
		FulongFeature f = findFeature(features, CLASSROOM_CODE);
		if (f != null && (new FeatureBean(f)).isValid())
			found = true;
		
		// The joined code is consulted only when the first code is missing or its bean reports it
		// invalid.
		if (!found) {
			f = findFeature(features, CLASSROOM_JOINED_CODE);
			if (f != null && (new FeatureBean(f)).isValid())
				found = true;
		}
		return found;		
	}
}
