// A stand-in for the Meiqia chat SDK (not served): the init result callback.
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
