// Stand-in for the VOD upload SDK's file description, which no registry serves: only its user data.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private String userData;

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }
}
