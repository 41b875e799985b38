/*
 * Carries one OneSignalCredentials object. The reference is stored and returned as given, with no
 * check or copy, and stays null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.OneSignalCredentials;

public class UpdateOneSignalCredentialsRequest {

    private OneSignalCredentials oneSignalCredentials;

    public OneSignalCredentials getOneSignalCredentials() {
        return oneSignalCredentials;
    }

    public void setOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
        this.oneSignalCredentials = oneSignalCredentials;
    }

}
