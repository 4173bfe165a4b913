/*
 * Holds the settings for one OSS put-object upload, builds the request and client from them, and
 * reports progress and outcome as maps sent to a Flutter event sink. Setters only store fields.
 * initClient turns the current values into a PutObjectRequest and an OSSClient, and upload starts
 * an asynchronous put on that client, so initClient must run before upload. SDK callbacks are
 * reposted to the main looper before they reach the sink.
 */
package cloud.zallario;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

class OssUploader {
    private EventChannel.EventSink eventSink;
    private Context context;
    private OSSClient ossClient;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String bucketName;
    private String objectKey;
    private String filePath;
    private String contentType;
    private PutObjectRequest putRequest;
    /**
     * Handle of the latest asyncPutObject; each upload replaces it, so cancelUpload reaches only
     * the most recent put.
     */
    private OSSAsyncTask uploadTask;
    public OssUploader(Context context) {
        this.context = context;
    }
    /**
     * Sets the endpoint for the Oss client
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setContentType(@Nullable String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the Access Key Id
     */
    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    /**
     * Sets the Access Key Secret
     */
    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    /**
     * Sets the security token
     */
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Sets the object key
     */
    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * Sets the file path for the object
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Builds the put request and initializes the client with a Credential provider that accepts a security token
     */
    public void initClient() {
        ObjectMetadata meta = new ObjectMetadata();
        if (contentType != null) {
            meta.setContentType(contentType);
        }

        // The request takes bucketName, objectKey and filePath as they are now; later setter calls
        // do not change it until initClient runs again.
        putRequest = new PutObjectRequest(bucketName, objectKey, filePath);
        putRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Each progress tick becomes a map such as {method: onProgress, currentSize: 512,
                // totalSize: 2048}, from which Dart can compute a fraction of 0.25.
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onProgress");
                map.put("currentSize", currentSize);
                map.put("totalSize", totalSize);
                sendEvent(map);
            }
        });
        putRequest.setMetadata(meta);
        // The STS provider is built from the key id, secret and token stored now;
        // resetCredentialProvider swaps them later without rebuilding the request.
        ossClient = new OSSClient(context, endpoint, new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }
    /**
     * Starts the upload; without a content type the object is marked as image/png
     */
    public void upload() {
        // The content type is checked again here, so clearing it after initClient still gives
        // image/png. A type set before initClient is already in the metadata.
        if (contentType == null) {
            ObjectMetadata metadata = putRequest.getMetadata();
            if (metadata == null) {
                metadata = new ObjectMetadata();
            }
            metadata.setContentType("image/png");
            putRequest.setMetadata(metadata);
        }

        // Returns at once; the SDK calls onSuccess or onFailure later on its own thread.
        uploadTask = ossClient.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // onFinish carries no result fields, so Dart learns only that the put succeeded.
                Map<String, Object> map = new HashMap<>();
                map.put("method", "onFinish");
                sendEvent(map);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // A ServiceException gives the onError event its code and message. A failure with
                // only a ClientException (no network, no file, cancelled) sends its message alone.
                if (serviceException != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("method", "onError");
                    map.put("code", serviceException.getErrorCode());
                    map.put("msg", serviceException.getMessage());
                    sendEvent(map);
                } else if (clientException != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("method", "onError");
                    map.put("msg", clientException.getMessage());
                    sendEvent(map);
                }
            }
        });
    }

    /**
     * Used to update the credential provider
     */
    public void resetCredentialProvider() {
        // Before initClient there is no client to update, so the call is ignored.
        if (ossClient == null) return;
        ossClient.updateCredentialProvider(new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
    }

    /**
     * Cancels any pending uploads
     */
    public void cancelUpload() {
        // Before any upload there is no task, and nothing happens.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
    }

    /**
     * Utility method for sending event.
     */
    private void sendEvent(final Object event) {
        // Posting to the main looper moves delivery onto the main thread whatever thread the SDK
        // callback ran on. The sink field is read when the post runs, so a sink set or replaced in
        // between is the one used.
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
