// Stand-in for the VOD upload SDK's file entry, which no registry serves. getObject() gives back
// the user data of the file's VodInfo.
package com.alibaba.sdk.android.vod.upload.model;

public class UploadFileInfo {
    private final String filePath;
    private final VodInfo vodInfo;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getObject() {
        return vodInfo.getUserData();
    }
}
