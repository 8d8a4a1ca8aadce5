/*
 * Gson model of the MFA check; require_2fa reads as false when absent.
 */
package com.solvilix.biz.account.user.http.v3bay.model;

import com.google.gson.annotations.SerializedName;

public class MultiFactorAuthRequired {

    @SerializedName("require_2fa")
    private boolean require2fa;

    public boolean getRequire2fa() {
        return require2fa;
    }
}
