/*
 * Sets the product defaults: no trial, no restriction, the app name resource, a product name and a
 * support address. ProductPolicyHolder keeps one StandardPolicy and gives it out only when the
 * product type is STA. The product type is cached lazily from Common.getProductType unless
 * setProductType supplied one first.
 */
package com.galsario.remote.policy;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;

public abstract class ProductPolicy {

    protected ProductPolicy() {
    }

    public boolean isTrialAllowed() {
        return false;
    }

    public boolean isRestricted() {
        return false;
    }

    public int getAppNameResId() {
        return R.string.app_STA;
    }

    public String getProductName() {
        return "STA";
    }

    public String getSupportEmail() {
        return "support-education@vendor.example";
    }

    public static class ProductPolicyHolder {
        static ProductPolicy policy = new StandardPolicy();
        private static Common.ProductType productType = null;

        /**
         * Throws IllegalStateException unless the product type is STA.
         */
        public static ProductPolicy getPolicy() {
            if (!isStaProduct()) {
                throw new IllegalStateException( "No policy defined for current product line." );
            }

            return policy;
        }

        /**
         * Overrides the lazily read type. Passing null makes the next getProductType call read
         * Common.getProductType again.
         */
        public static final void setProductType( Common.ProductType type ) {
            productType = type;
        }

        public final static boolean isStaProduct() {
            return getProductType() == Common.ProductType.STA;
        }

        public final static Common.ProductType getProductType() {
            if (productType == null) {
                productType = Common.getProductType();
            }

            return productType;
        }
    }// End of the ProductPolicyHolder
}
