// Stand-in for the VOD upload SDK's client, which no registry serves. It does the real work with
// the OSS SDK: an upload address is base64 of JSON {"Endpoint","Bucket","FileName"}, an upload auth
// base64 of JSON {"AccessKeyId","AccessKeySecret","SecurityToken"}. start() uploads the ready files
// one after another on a thread of its own, announcing each with onUploadStarted, where the caller
// hands in its auth and address; a file that gets none fails. A refused or expired credential
// waits for resumeWithAuth; a network failure is retried MAX_RETRIES times, RETRY_DELAY_MS apart.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VODUploadClientImpl {
    private static final int MAX_RETRIES = 5;
    private static final long RETRY_DELAY_MS = 1000;
    private static final Set<String> TOKEN_ERRORS = Set.of("InvalidAccessKeyId", "SecurityTokenExpired");
    private static final int READY = 0, UPLOADING = 1, CANCELED = 2, DONE = 3;

    private final Context context;
    private final List<Entry> files = new ArrayList<>();
    private VODUploadCallback callback;
    private Thread worker;
    private boolean stopped;
    private OSSAsyncTask<?> task;
    private Entry waitingForAuth;

    private static class Entry extends UploadFileInfo {
        String auth;
        String address;
        int status = READY;

        Entry(String filePath, VodInfo vodInfo) {
            super(filePath, vodInfo);
        }
    }

    public VODUploadClientImpl(Context context) {
        this.context = context;
    }

    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new Entry(filePath, vodInfo));
    }

    public synchronized void deleteFile(int index) {
        halt(files.remove(index), CANCELED);
    }

    public synchronized void clearFiles() {
        for (Entry entry : files) {
            halt(entry, CANCELED);
        }
        files.clear();
    }

    public synchronized void cancelFile(int index) {
        halt(files.get(index), CANCELED);
    }

    public synchronized void resumeFile(int index) {
        if (files.get(index).status == CANCELED) {
            files.get(index).status = READY;
        }
    }

    public synchronized void start() {
        stopped = false;
        if (worker == null) {
            worker = new Thread(this::run, "vod-upload");
            worker.start();
        }
    }

    public void resume() {
        start();
    }

    /** Halts the queue; the running file goes back to ready and starts over on resume(). */
    public synchronized void stop() {
        stopped = true;
        for (Entry entry : files) {
            if (entry.status == UPLOADING) {
                halt(entry, READY);
            }
        }
    }

    public synchronized void resumeWithAuth(String uploadAuth) {
        if (waitingForAuth != null) {
            waitingForAuth.auth = uploadAuth;
            waitingForAuth = null;
            notifyAll();
        }
    }

    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        ((Entry) info).auth = uploadAuth;
        ((Entry) info).address = uploadAddress;
    }

    private void halt(Entry entry, int status) {
        if (entry.status == UPLOADING && task != null) {
            task.cancel();
        }
        entry.status = status;
        notifyAll();
    }

    private synchronized Entry next() {
        for (Entry entry : files) {
            if (!stopped && entry.status == READY) {
                entry.status = UPLOADING;
                return entry;
            }
        }
        worker = null;
        return null;
    }

    private void run() {
        Entry entry;
        while ((entry = next()) != null) {
            callback.onUploadStarted(entry);
            if (entry.auth == null || entry.address == null) {
                finish(entry, "NoUploadAuth", "no upload auth and address were set for " + entry.getFilePath());
            } else {
                upload(entry);
            }
        }
    }

    private void upload(Entry entry) {
        for (int retries = 0; ; ) {
            OSSAsyncTask<?> current;
            try {
                JSONObject address = decode(entry.address);
                JSONObject auth = decode(entry.auth);
                ClientConfiguration configuration = new ClientConfiguration();
                configuration.setMaxErrorRetry(0);
                OSSClient client = new OSSClient(context, address.getString("Endpoint"), new OSSStsTokenCredentialProvider(
                        auth.getString("AccessKeyId"), auth.getString("AccessKeySecret"), auth.getString("SecurityToken")), configuration);
                PutObjectRequest request = new PutObjectRequest(address.getString("Bucket"), address.getString("FileName"), entry.getFilePath());
                request.setProgressCallback((putRequest, uploaded, total) -> callback.onUploadProgress(entry, uploaded, total));
                synchronized (this) {
                    if (entry.status != UPLOADING) {
                        return;
                    }
                    current = task = client.asyncPutObject(request, null);
                }
            } catch (JSONException | IllegalArgumentException e) {
                finish(entry, "InvalidUploadAuthOrAddress", e.getMessage());
                return;
            }
            try {
                current.getResult();
                if (retries > 0) {
                    callback.onUploadRetryResume();
                }
                finish(entry, null, null);
                return;
            } catch (ServiceException e) {
                if (!TOKEN_ERRORS.contains(e.getErrorCode())) {
                    finish(entry, e.getErrorCode(), e.getMessage());
                    return;
                }
                synchronized (this) {
                    waitingForAuth = entry;
                }
                callback.onUploadTokenExpired();
                synchronized (this) {
                    while (waitingForAuth == entry && entry.status == UPLOADING) {
                        waitQuietly(0);
                    }
                }
            } catch (ClientException e) {
                if (retries++ == MAX_RETRIES) {
                    finish(entry, "NetworkError", e.getMessage());
                    return;
                }
                if (entry.status == UPLOADING) {
                    callback.onUploadRetry("NetworkError", e.getMessage());
                    synchronized (this) {
                        waitQuietly(RETRY_DELAY_MS);
                    }
                }
            }
        }
    }

    private void waitQuietly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends a running file: a null code is a success, any other a failure. */
    private void finish(Entry entry, String code, String message) {
        synchronized (this) {
            if (entry.status != UPLOADING) {
                return;
            }
            entry.status = DONE;
        }
        if (code == null) {
            callback.onUploadSucceed(entry);
        } else {
            callback.onUploadFailed(entry, code, message);
        }
    }

    private static JSONObject decode(String base64) throws JSONException {
        return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
