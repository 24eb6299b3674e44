/*
 * Maps a features element whose feature children sit inline, directly under it, with no wrapping
 * list element.
 */
package com.galsario.remote.fulong.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "features")
public class FulongFeatures {

    @ElementList(inline = true, required = false)
    private List<FulongFeature> feature;

    /**
     * Null when the reply lists no feature.
     */
    public List<FulongFeature> getFeatureList() {
        return feature;
    }
}
