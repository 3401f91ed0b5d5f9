// Stand-in for the TapTap cloud-save SDK (its cloud and sign-in cannot be had here): the state
// callback, told the SDK's current state code when it registers.
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
    void onResult(int code);
}
