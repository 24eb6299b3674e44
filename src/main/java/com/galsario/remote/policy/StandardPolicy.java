/*
 * A concrete ProductPolicy that keeps every default; ProductPolicyHolder hands out one instance.
 */
package com.galsario.remote.policy;

public class StandardPolicy extends ProductPolicy {

    protected StandardPolicy() {
        super();
    }
}
