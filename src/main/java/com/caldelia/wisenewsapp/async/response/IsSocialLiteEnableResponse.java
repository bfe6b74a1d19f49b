/*
 * Adds one boolean flag to the base response fields; as a primitive it reads false until set.
 */
package com.caldelia.wisenewsapp.async.response;

public class IsSocialLiteEnableResponse extends BaseResponse {
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public IsSocialLiteEnableResponse setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
