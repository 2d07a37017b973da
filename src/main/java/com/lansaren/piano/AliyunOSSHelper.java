/*
 * Uploads and downloads objects in the "piano-user-data" bucket of Alibaba Cloud OSS for Lua game
 * code, and reports each result to a Lua callback on the GL thread. setActivity starts
 * createOSSbySTS, which posts a session name to a credential URL and builds the shared OSS client
 * from the returned Credentials once the response arrives. Until then oss is null, so every upload
 * or download fails at once and starts another credential fetch. uploadFile and uploadString both
 * end in _putObjectRequest and differ only in how the result is encoded, while downloadFile hands
 * back the object's text. An InvalidAccessKeyId service error also triggers a credential refresh.
 */
package com.lansaren.piano;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lansaren.piano.net.NetworkSingleton;
import com.redgame.piano.gogo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class AliyunOSSHelper {

    /**
     * Created lazily by getInstance; the static uploadFile, uploadString and downloadFile entry
     * points all act on this one instance, so they share its client and activity.
     */
    private static AliyunOSSHelper _instance = null;
    private final static String TAG = "AliyunOSSHelper";

    /**
     * Plain strings passed back to Lua callbacks; string uploads and downloads report through
     * these, while file uploads report JSON instead.
     */
    private final static String EVENT_SET_DOC = "EVENT_SET_DOC";
    private final static String EVENT_UPDATE_DOC = "EVENT_UPDATE_DOC";

    private final static String EVENT_NO_SUCH_DOC = "EVENT_NO_SUCH_DOC";
    private final static String EVENT_ERROR_SET_DOC = "EVENT_ERROR_SET_DOC";
    private final static String EVENT_ERROR_GET_DOC = "EVENT_ERROR_GET_DOC";


    public static AliyunOSSHelper getInstance() {
        if (_instance == null)
            _instance = new AliyunOSSHelper();
        return _instance;
    }

    /**
     * Must be set through setActivity before any upload or download, because createOSSbySTS reads
     * the credential URL from it and every callback is posted through it.
     */
    private AppActivity _activity;
    /**
     * Stays null until a credential response has been parsed, and is replaced by a new client on
     * each later successful response.
     */
    OSS oss = null;
    RequestQueue mRequestQueue = null;


    /**
     * Setting the activity also starts the first credential fetch, so the client can be ready
     * before Lua asks for a transfer.
     */
    public void setActivity(AppActivity activity) {
        _activity = activity;

        createOSSbySTS();

    }

    /**
     * Runs asynchronously through the Volley queue and returns before any response, so callers
     * cannot rely on oss being non-null right after this call.
     */
    public void createOSSbySTS() {

        Log.d(TAG, "createOSSbySTS");

        Map<String, String> request_params = new HashMap<String, String>();
        String session_id = DeviceUtils.getUDID();
        // Keeps at most the first 30 characters of the device id as the session name; a
        // 40-character id is cut to 30 and a 12-character id is sent whole.
        request_params.put("sessionname", session_id.substring(0, session_id.length() <= 30 ? session_id.length(): 30));

        Response.Listener<JSONObject> lsn = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                String endpoint = "http://oss-cn-hangzhou.aliyuncs.com";

                try {

                    Log.d(TAG, "==================== STS response received");

                    // getJSONObject throws if "Credentials" is absent; the empty catch below then
                    // swallows that, and oss keeps its previous value, possibly null.
                    JSONObject json_credentials = jsonObject.getJSONObject("Credentials");

                    Log.d(TAG, "json_credentials received");

                    if (json_credentials != null) {

                        String AccessKeyId = json_credentials.getString("AccessKeyId");
                        String AccessKeySecret = json_credentials.getString("AccessKeySecret");
                        String SecurityToken = json_credentials.getString("SecurityToken");

                        Log.d(TAG, "AccessKeyId = " + AccessKeyId);
                        Log.d(TAG, "AccessKeySecret received");
                        Log.d(TAG, "SecurityToken received");

                        // STS temporary credentials
                        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId, AccessKeySecret, SecurityToken);
                        //该配置类如果不设置，会有默认配置，具体可看该类
                        ClientConfiguration conf = new ClientConfiguration();
                        // 15-second connect and socket timeouts, at most 5 requests in flight and
                        // up to 2 retries per failed request.
                        conf.setConnectionTimeout(15 * 1000);
                        conf.setSocketTimeout(15 * 1000);
                        conf.setMaxConcurrentRequest(5);
                        conf.setMaxErrorRetry(2);
                        // Building a new client here is the only place oss is assigned, so later
                        // transfers pick up the fresh credentials.
                        oss = new OSSClient(AppActivity.getContext(), endpoint, credentialProvider, conf);
                    }

                } catch (Exception e) {
                }

            }
        };

        // A failed credential request is only logged, and oss stays as it was; the next transfer
        // that finds it null tries again.
        Response.ErrorListener le = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.e(TAG, "onErrorResponse === " + volleyError.toString());
            }
        };

        String url = _activity.getString(R.string.aliyun_sts_url);

        // The POST body is a JSON object holding a single key, "sessionname".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(request_params), lsn, le);
        NetworkSingleton.getInstance(_activity).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * callback is a Lua function handle, where 0 means nobody is notified; type picks the result
     * format, an event string for UPLOAD_TYPE_STRING or JSON with "code" (and "url" on success)
     * for any other value.
     */
    public void _putObjectRequest(PutObjectRequest put, int callback, int type) {

        // Without a client, the call reports failure and starts a credential fetch, but it does
        // not retry this upload; the caller has to upload again later.
        if (oss == null) {

            Log.e(TAG, "oss == null");

            if (callback != 0) {
                // Lua callbacks are posted to the GL thread, which runs Lua, rather than called
                // from the calling or network thread.
                _activity.runOnGLThreadWhenResume(new Runnable() {
                    @Override
                    public void run() {

                        if (type == UPLOAD_TYPE_STRING) {

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_ERROR_SET_DOC);

                        } else {

                            HashMap<String, Object> response_data = new HashMap<>();
                            response_data.put("code", 100);
                            String json_string = JsonComposer.compose(response_data);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, json_string);
                        }
                    }
                });
            }

            createOSSbySTS();

            return;
        }

        //上传进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d(TAG + " PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        ObjectMetadata metadata = new ObjectMetadata();
        // Uploaded objects are made public-read, so the plain https URL sent back on success can
        // be fetched without credentials.
        metadata.setHeader("x-oss-object-acl", "public-read");
        put.setMetadata(metadata);

        //异步上传
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d(TAG + " PutObject", "UploadSuccess");

                Log.d(TAG, "request----1 " + request.getUploadFilePath());
                Log.d(TAG, "request----2 " + request.getBucketName());
                Log.d(TAG, "request----3 " + request.getObjectKey());
                Log.d(TAG, "result---- " + result.toString());

                String url = "https://" + request.getBucketName() + ".oss-cn-hangzhou.aliyuncs.com/" + request.getObjectKey();

                if (callback != 0) {
                    _activity.runOnGLThreadWhenResume(new Runnable() {
                        @Override
                        public void run() {

                            if (type == UPLOAD_TYPE_STRING) {

                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_SET_DOC);

                            } else {

                                HashMap<String, Object> response_data = new HashMap<>();
                                // Code 0 marks success for file uploads; the failure paths use
                                // 100.
                                response_data.put("code", 0);
                                response_data.put("url", url);

                                String json_string = JsonComposer.compose(response_data);
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, json_string);
                            }

                        }
                    });
                } else {
                    Log.d(TAG, "set doc success callback = 0");
                }

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Request exception
                if (clientException != null) {
                    // Local exception, such as a network exception
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // Service exception
                    Log.e(TAG + " ErrorCode", serviceException.getErrorCode());
                    Log.e(TAG + " RequestId", serviceException.getRequestId());
                    Log.e(TAG + " HostId", serviceException.getHostId());
                    Log.e(TAG + " RawMessage", serviceException.getRawMessage());

                    // Expired or rejected temporary keys start a credential refresh, but this
                    // upload still reports failure below and is not retried.
                    if (serviceException.getErrorCode().equals("InvalidAccessKeyId")) {
                        createOSSbySTS();
                    }

                }
                // Every failure reaches the callback once, whether it came from the client, the
                // service or both.
                if (callback != 0) {
                    _activity.runOnGLThreadWhenResume(new Runnable() {
                        @Override
                        public void run() {

                            if (type == UPLOAD_TYPE_STRING) {

                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_ERROR_SET_DOC);

                            } else {

                                HashMap<String, Object> response_data = new HashMap<>();
                                response_data.put("code", 100);

                                String json_string = JsonComposer.compose(response_data);
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, json_string);
                            }

                        }
                    });
                } else {
                    Log.d(TAG, "set doc error callback = 0");
                }

            }
        });
    }

    /**
     * Only used to choose the callback format in _putObjectRequest.
     */
    private static final int UPLOAD_TYPE_STRING = 0;
    private static final int UPLOAD_TYPE_FILE = 1;

    /**
     * Static entry point for Lua; dirPath becomes the full object key and filePath is the local
     * file to send.
     */
    public static void uploadFile(String dirPath, String filePath, int callback) {
        Log.d(TAG, "uploadFile " + dirPath + " " + filePath);
        AliyunOSSHelper.getInstance()._uploadFile(dirPath, filePath, callback);
    }

    public void _uploadFile(String dirPath, String filePath, int callback) {

        // The bucket is fixed, and the third argument is a local path, so the SDK reads the file
        // itself.
        PutObjectRequest put = new PutObjectRequest("piano-user-data", dirPath, filePath);
        _putObjectRequest(put, callback, UPLOAD_TYPE_FILE);
    }

    public static void uploadString(String dirPath, String content, int callback) {
        Log.d(TAG, "uploadFile " + dirPath);
        // getBytes encodes with the platform default charset, which is UTF-8 on Android.
        AliyunOSSHelper.getInstance()._uploadString(dirPath, content.getBytes(), callback);
    }

    public void _uploadString(String dirPath, byte[] content, int callback) {

        PutObjectRequest put = new PutObjectRequest("piano-user-data", dirPath, content);
        _putObjectRequest(put, callback, UPLOAD_TYPE_STRING);
    }


    /**
     * Static entry point for Lua; remotePath is the object key within the fixed bucket.
     */
    public static void downloadFile(String remotePath, int callback) {
        Log.d(TAG, "downloadFile " + remotePath);
        AliyunOSSHelper.getInstance()._downloadFile(remotePath, callback);
    }

    /**
     * On success the callback receives the object's text. NoSuchKey gives EVENT_NO_SUCH_DOC, and a
     * missing client or any other failure gives EVENT_ERROR_GET_DOC.
     */
    public void _downloadFile(String remotePath, int callback) {

        // Mirrors the upload path: it reports EVENT_ERROR_GET_DOC at once and starts a credential
        // fetch without retrying the download.
        if (oss == null) {

            Log.e(TAG, "oss == null");

            if (callback != 0) {
                _activity.runOnGLThreadWhenResume(new Runnable() {
                    @Override
                    public void run() {

                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_ERROR_GET_DOC);

                    }
                });
            }

            createOSSbySTS();
            return;
        }

        // 构造待下载文件的请求。
        GetObjectRequest get = new GetObjectRequest("piano-user-data", remotePath);

        // Progress is only logged through the SDK's own logger.
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                OSSLog.logDebug("getobj_progress: " + currentSize + "  total_size: " + totalSize, false);
            }
        });

        // 异步执行。
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 请求成功。
                InputStream inputStream = result.getObjectContent();
                // The body is read fully on the SDK's callback thread, so the GL thread only
                // receives a finished string.
                final String data = streamToString(inputStream);

                if (callback != 0) {
                    _activity.runOnGLThreadWhenResume(new Runnable() {
                        @Override
                        public void run() {

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, data);

                        }
                    });
                } else {
                    Log.e(TAG, "_downloadFile success callback = 0");
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常。
                if (clientException != null) {
                    // 本地异常，如网络异常等。
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常。

                    Log.e(TAG + " ErrorCode", serviceException.getErrorCode());
                    Log.e(TAG + " RequestId", serviceException.getRequestId());
                    Log.e(TAG + " HostId", serviceException.getHostId());
                    Log.e(TAG + " RawMessage", serviceException.getRawMessage());

                    // A missing object gets only EVENT_NO_SUCH_DOC; the check below leaves this
                    // case out, so the callback is not called twice.
                    if (serviceException.getErrorCode().equals("NoSuchKey")) {

                        Log.d(TAG, "_downloadFile EVENT_NO_SUCH_DOC");

                        if (callback != 0) {
                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                @Override
                                public void run() {

                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_NO_SUCH_DOC);

                                }
                            });
                        }

                    }else if (serviceException.getErrorCode().equals("InvalidAccessKeyId")) {
                        // Refreshes credentials, and this download still falls through to
                        // EVENT_ERROR_GET_DOC below.
                        createOSSbySTS();
                    }

                }
                // True for client-only failures and for every service error code other than
                // NoSuchKey, including InvalidAccessKeyId.
                if (serviceException == null || !serviceException.getErrorCode().equals("NoSuchKey")) {

                    if (callback != 0) {
                        _activity.runOnGLThreadWhenResume(new Runnable() {
                            @Override
                            public void run() {

                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, EVENT_ERROR_GET_DOC);

                            }
                        });
                    }
                }
            }
        });
    }


    // InputStream转换为String
    private String streamToString(InputStream inputStream) {
        // Decodes with the platform default charset and joins lines without their terminators, so
        // "a\nb" comes back as "ab".
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder resultBuilder = new StringBuilder();
        try {
            // If reading fails partway, the lines read so far are still returned after the stack
            // trace is printed.
            while ((line = bufferReader.readLine()) != null) {
                resultBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultBuilder.toString();
    }
}
