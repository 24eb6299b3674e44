/*
 * Maps a license element whose single activation child carries the device uuid, code, activation
 * time and creator as required attributes, plus an optional feature element. The getters return
 * these as parsed.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "license")
public class FulongXMLLicense {

    public static class FulongActivation {

        @Attribute(name = "dev_uuid")
        private String dev_uuid;

        @Attribute(name = "code")
        private String code;

        @Attribute(name = "activated_at")
        private String activated_at;

        @Attribute(name = "created_by")
        private String created_by;


        @Element(name = "feature", required = false)
        private FulongFeature feature;


        public String getCode() {
            return code;
        }

        public String getDeviceUUID() {
            return dev_uuid;
        }

        public String getActivatedAt() {
            return activated_at;
        }

        public String getCreatedBy() {
            return created_by;
        }
        
        public FulongFeature getFeature() {
            return feature;
        }
    }

    public FulongActivation getActivation() {
        return activation;
    }


    /**
     * Required, so a license document without activation fails to deserialize, and after a
     * successful read getActivation is non-null.
     */
    @Element(name = "activation")
    private FulongActivation activation;

}
