/*
 * Wraps a VOD upload client. Files are queued on the client and mirrored in pendingFiles together
 * with their upload auth and address, and the client's callbacks are turned into maps sent to a
 * Flutter event sink. When the client reports that a file has started, its path is looked up in
 * pendingFiles and the matching auth and address are handed back to the client. The client is
 * created and given the callback in the constructor, so every queue operation, start and stop goes
 * to that one instance.
 */
package cloud.zallario;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import io.flutter.Log;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodUploader {
    // 事件通道
    private EventChannel.EventSink eventSink;
    private Context context;
    private VODUploadClientImpl uploadClient;
    /**
     * Kept in the same order as the client's queue: addFile appends to both, deleteFile removes
     * the same index from both and clearFiles empties both, so an index names the same file in
     * each.
     */
    private List<Map<String, String>> pendingFiles = new ArrayList<Map<String, String>>();
    public VodUploader(Context context) {
        this.context = context;
        uploadClient = new VODUploadClientImpl(context);
        // Field initializers, including uploadCallback declared further down, run before this
        // constructor body, so init receives a non-null callback.
        uploadClient.init(uploadCallback);
    }

    public void setEventSink(EventChannel.EventSink sink) {
        eventSink = sink;
    }

    public void addFile(String filePath, String uploadAuth, String uploadAddress) {
        VodInfo vodInfo = new VodInfo();
        vodInfo.setUserData(uploadAddress);
        uploadClient.addFile(filePath, vodInfo);
        Map<String, String> map = new HashMap<String, String>();
        map.put("uploadAuth", uploadAuth);
        map.put("uploadAddress", uploadAddress);
        map.put("filePath", filePath);
        // Duplicate paths are allowed, but onUploadStarted takes the first entry with a matching
        // path, so a second copy of a path gets the first copy's auth and address.
        pendingFiles.add(map);
    }

    public void deleteFile(int index) {
        uploadClient.deleteFile(index);
        // The client is told first; an index outside pendingFiles then throws
        // IndexOutOfBoundsException after the client call has already run.
        pendingFiles.remove(index);
    }

    public void clearFiles() {
        uploadClient.clearFiles();
        pendingFiles.clear();
    }

    public void cancelFile(int index) {
        // pendingFiles is left as it is, so a cancelled or resumed file keeps its auth and address
        // for a later start.
        uploadClient.cancelFile(index);
    }

    public void resume() {
        uploadClient.resume();
    }

    public void resumeFile(int index) {
        uploadClient.resumeFile(index);
    }

    public void resumeWithAuth(String uploadAuth) {
        uploadClient.resumeWithAuth(uploadAuth);
    }

    public void start() {
        uploadClient.start();
    }

    public void stop() {
        uploadClient.stop();
    }
    /**
     * 回调方法
     */
    private VODUploadCallback uploadCallback = new VODUploadCallback() {
        @Override
        public void onUploadSucceed(UploadFileInfo info) {
            super.onUploadSucceed(info);
            Log.e("onUploadSucceed", "onUploadSucceed");
            Map<String, Object> map = new HashMap<>();
            // onFinish, onFailed and onProgress each carry filePath, so Dart can tell which queued
            // file an event is about.
            map.put("method", "onFinish");
            map.put("filePath", info.getFilePath());
            sendEvent(map);
        }

        @Override
        public void onUploadFailed(UploadFileInfo info, String code, String message) {
            super.onUploadFailed(info, code, message);
            Log.e("onUploadFailed", "code" + code + "message" + message);
            Map<String, Object> map = new HashMap<>();
            map.put("method", "onFailed");
            map.put("filePath", info.getFilePath());
            map.put("code", code);
            map.put("message", message);
            sendEvent(map);
        }

        @Override
        public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
            super.onUploadProgress(info, uploadedSize, totalSize);
            Log.e("onUploadProgress", "onUploadProgress");
            Map<String, Object> map = new HashMap<>();
            map.put("method", "onProgress");
            map.put("filePath", info.getFilePath());
            // Sizes are sent as longs; for example uploadedSize 3000 with totalSize 12000 means a
            // quarter has been sent.
            map.put("uploadedSize", uploadedSize);
            map.put("totalSize", totalSize);
            map.put("userData", info.getObject());
            sendEvent(map);
        }

        @Override
        public void onUploadTokenExpired() {
            // 上传认证超时，需要设置上传凭证
            super.onUploadTokenExpired();
            Map<String, Object> map = new HashMap<>();
            // No file or code is included; Dart gets only the event name.
            map.put("method", "onTokenExpired");
            sendEvent(map);
        }

        @Override
        public void onUploadRetry(String code, String message) {
            // 上传失败，若是可重试的错误，sdk开始重试，通知客户重试开始
            super.onUploadRetry(code, message);
            Map<String, Object> map = new HashMap<>();
            map.put("method", "onRetryCallback");
            sendEvent(map);
        }

        @Override
        public void onUploadRetryResume() {
            // 上传重试成功，通知客户重试结束
            super.onUploadRetryResume();
            Map<String, Object> map = new HashMap<>();
            map.put("method", "onRetryResumeCallback");
            sendEvent(map);
        }

        @Override
        public void onUploadStarted(UploadFileInfo info) {
            // 文件开始上传，通知客户开始上传文件
            super.onUploadStarted(info);
            String uploadAuth = null;
            String uploadAddress = null;
            // Linear search by exact path; the first matching entry wins.
            for (Map<String, String> map : pendingFiles) {
                if (info.getFilePath().equals(map.get("filePath"))) {
                    uploadAddress = map.get("uploadAddress");
                    uploadAuth = map.get("uploadAuth");
                    break;
                }
            }
            // Auth and address are set and onStarted is sent only when both found values are
            // non-empty; an empty string skips both steps.
            if (!uploadAddress.isEmpty() && !uploadAuth.isEmpty()){
                uploadClient.setUploadAuthAndAddress(info, uploadAuth, uploadAddress);
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onStarted");
                map.put("uploadAuth", uploadAuth);
                map.put("uploadAddress", uploadAddress);
                map.put("filePath", info.getFilePath());
                sendEvent(map);
            }
        }
    };

    /**
     * Utility method for sending event.
     */
    private void sendEvent(final Object event) {
        // Posting to the main looper delivers on the main thread. The sink is read when the post
        // runs, so a sink that is null at that moment drops the event.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventSink != null) {
                    eventSink.success(event);
                }
            }
        });
    }
}
