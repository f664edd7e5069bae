/*
 * Sends one API call on a background thread and hands the reply to a ResponseCallback on the
 * thread that called send. send checks the shared session, removes the "secret" entry and starts
 * the thread. run joins the TYPE path to the base URL, encodes every other entry into both a
 * logged URL and a UTF-8 multipart body, and posts it. The outcome becomes a Message for
 * ResponseHandler, which calls onSuccess or onError. ResponseHandler also keeps an error count in
 * HttpThread that limits how often the network toast appears.
 */
package com.tordera.loan.net2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.loan.MainApplication;
import com.tordera.loan.R;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ServerUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Each instance is single-use: a Thread may be started once, and send builds a fresh task for
 * every call.
 */
public class HttpRequestTask extends Thread {

    /**
     * Values of Message.what: 0 carries the whole body text in obj, and 1 carries an error text in
     * obj with the code 100 in arg1.
     */
    private static final int HTTP_RESPONSE_SUCCESS = 0;
    private static final int HTTP_RESPONSE_ERROR = 1;
    /** The text of every error message, which the callbacks show. */
    private static final String HTTP_ERROR_TEXT = "访问出错，请检查网络";

    /**
     * May be null; the handler then only logs and updates the error count.
     */
    private ResponseCallback callback;
    /**
     * Chooses the multipart POST branch over GET in run; send sets it to true before starting.
     */
    private boolean post;
    /**
     * The caller's own map, used after "secret" is removed: "TYPE" is the URL path, and every
     * other non-null value becomes a parameter.
     */
    private Map<String, String> params;
    private Handler handler;
    /**
     * URL-encoded value of the "action" parameter, or null; it is used only as a prefix in log
     * lines.
     */
    private String action;
    /**
     * Holds the TYPE this task has in flight: run returns early if the TYPE is already listed and
     * removes it after a 200 reply.
     */
    private List<String> requestedTypes = new ArrayList<>();

    private HttpRequestTask(Map<String, String> params, ResponseCallback callback) {
        this.callback = callback;
        this.params = params;
        // Handler() binds to the Looper of the thread calling send, so the callbacks run there;
        // calling from a thread without a Looper makes this constructor throw.
        this.handler = new ResponseHandler(this);
    }


    private static HttpRequestTask create(Map<String, String> params, ResponseCallback callback) {
        // This changes the caller's map, so the "secret" entry is neither sent nor left in the map
        // afterwards.
        params.remove("secret");
        return new HttpRequestTask(params, callback);
    }


    public static void send(Activity activity, Map<String, String> params, ResponseCallback callback) {
        // Without a session only these three login-flow paths go out. Any other TYPE sends the
        // user to login, with no request and no callback. A session that parseLogin set to null
        // also counts as empty.
        if (TextUtils.isEmpty(ApiConstants.session) && !TextUtils.equals(params.get("TYPE"), "Login/login?")
                && !TextUtils.equals(params.get("TYPE"), "Login/sendMsg?")
                && !TextUtils.equals(params.get("TYPE"), "Login/isLogin?")) {
            DateUtil.redirectToLogin(activity);
            return;
        }
        // post is set before start, so the new thread sees it when run reads it.
        HttpRequestTask task = create(params, callback);
        task.post = true;
        task.start();
    }


    @Override
    public void run() {
        // Built before the loop so each parameter can be added as a UTF-8 text part next to the
        // URL.
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

        String type = params.get("TYPE");
        for (String save : requestedTypes) {
            if (TextUtils.equals(save, type)) {
                return;
            }
        }
        requestedTypes.add(type);


        // Filled from the req_url string resource the first time a task finds it empty, then
        // reused through the static field.
        if (TextUtils.isEmpty(ServerUrls.apiBaseUrl)) {
            ServerUrls.apiBaseUrl = MainApplication.getAppContext().getResources().getString(R.string.req_url);
        }
        // TYPE is appended as given, so a TYPE ending in "?", such as "Login/login?", already
        // opens the query string.
        String baseUrl = ServerUrls.apiBaseUrl + type;

        StringBuilder url = new StringBuilder(baseUrl);
        StringBuilder urlParams = new StringBuilder("");
        // The map's iteration order decides the parameter order; the TYPE entry and null values
        // are skipped.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e != null && e.getValue() != null && !TextUtils.equals(e.getKey(), "TYPE")) {
                // The encoded text, not the raw value, is what goes into the URL, the action field
                // and the multipart body.
                String value = URLEncoder.encode(e.getValue());
                // Adds "&" unless the URL still ends in "?". With TYPE "Login/login?" and entries
                // phone=1 and code=2, the URL ends "Login/login?phone=1&code=2". A TYPE without
                // "?" gets "&" before its first parameter.
                if (url.charAt(url.length() - 1) != '?') {
                    url.append("&");
                    urlParams.append("&");
                }

                if (("action").equals(e.getKey())) {
                    action = value;
                }

                urlParams.append(e.getKey());
                urlParams.append("=");
                urlParams.append(value);

                url.append(e.getKey());
                url.append("=");
                url.append(value);

                try {
                    // If this exception occurs it is only printed, and the part is left out of the
                    // body.
                    multipartEntity.addPart(e.getKey(), new StringBody(value, Charset.forName("UTF-8")));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }

        StringBuilder responseTotalStrBuilder = new StringBuilder();
        try {
            HttpClient mHttpClient = new DefaultHttpClient();
            // A connection attempt or a silent read lasting over 30000 ms raises an IOException,
            // which the catch below handles.
            mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);

            // Spaces are removed only from this copy, used for logging and as the GET target;
            // encoded values contain no spaces, so only spaces in the base URL or keys are
            // affected.
            StringBuilder u = new StringBuilder(url.toString().replace(" ", ""));
            HttpResponse response;
            if (post) {
                Logger.logInfo(action + "," + "request post = " + u);
                // The POST goes to the URL without the query string; the parameters travel only in
                // the multipart body.
                HttpPost postMethod = new HttpPost("" + baseUrl);
                postMethod.setEntity(multipartEntity);
                response = mHttpClient.execute(postMethod);
            } else {
                Logger.logInfo(action + "," + "request get = " + u);
                HttpGet getMethod = new HttpGet(u.toString());
                response = mHttpClient.execute(getMethod);
            }
            // Only status 200 is read; any other status reports the generic error without reading
            // the body.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                // readLine drops line breaks, so a body spread over several lines arrives as one
                // joined string.
                while ((line = reader.readLine()) != null) {
                    responseTotalStrBuilder.append(line);
                }
                reader.close();
                requestedTypes.remove(type);

                // A 200 reply with an empty body still counts as an error with code 100.
                if (!TextUtils.isEmpty(responseTotalStrBuilder.toString())) {
                    Message message = new Message();
                    message.what = HTTP_RESPONSE_SUCCESS;
                    message.obj = responseTotalStrBuilder.toString();
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = HTTP_RESPONSE_ERROR;
                    message.arg1 = 100;
                    message.obj = HTTP_ERROR_TEXT;
                    handler.sendMessage(message);
                }
            } else {
                // Non-200 status: nothing was read, report an error
                Message message = new Message();
                message.what = HTTP_RESPONSE_ERROR;
                message.arg1 = 100;
                message.obj = HTTP_ERROR_TEXT;
                handler.sendMessage(message);
            }

        } catch (IOException ex) {
            // If the body broke off after some text was read, that partial text is delivered as a
            // success.
            ex.printStackTrace();
            Message message = new Message();
            if (TextUtils.isEmpty(responseTotalStrBuilder.toString())) {
                message.what = HTTP_RESPONSE_ERROR;
                message.arg1 = 100;
                message.obj = HTTP_ERROR_TEXT;
            } else {
                message.what = HTTP_RESPONSE_SUCCESS;
                message.obj = responseTotalStrBuilder.toString();
            }
            handler.sendMessage(message);
        } catch (Throwable e) {
            Message message = new Message();
            if (!TextUtils.isEmpty(responseTotalStrBuilder.toString())) {
                message.what = HTTP_RESPONSE_SUCCESS;
                message.obj = responseTotalStrBuilder.toString();
                handler.sendMessage(message);
            } else {
                message.what = HTTP_RESPONSE_ERROR;
                message.arg1 = 100;
                message.obj = HTTP_ERROR_TEXT;
                handler.sendMessage(message);
            }
            // After its message is queued, the error is rethrown and leaves run, so it reaches
            // this thread's uncaught-exception handling.
            throw e;
        }

    }


    /**
     * Static nested, so it holds only the explicit reference to its task; it runs on the thread
     * whose Looper it bound to.
     */
    private static final class ResponseHandler extends Handler {
        private HttpRequestTask task;

        private ResponseHandler(HttpRequestTask task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // In the messages that run builds, obj is always a String.
            String response = (String) msg.obj;
            if (task == null) {
                Logger.logWarnTag("HttpP", "instance == null");
                return;
            }

            if (msg.what == HTTP_RESPONSE_ERROR) {

                Logger.logInfo(task.action + "," + "HTTP_RESPONSE_ERROR = " + response);

                if (task.callback != null) {
                    // onError is skipped when the text is empty, but run always supplies
                    // HTTP_ERROR_TEXT.
                    if (!TextUtils.isEmpty(response)) {
                        task.callback.onError(msg.arg1, response);
                    }
                }
                HttpThread.errorCount++;
                // The count is shared through HttpThread and reset by any success. A toast
                // therefore needs two or more errors since the last success and over 5 * 60 * 1000
                // = 300000 ms since the recorded last toast. Three errors within one minute show
                // at most one toast.
                if (HttpThread.errorCount > 1 && System.currentTimeMillis() - HttpThread.lastToastTime > 5 * 60 * 1000) {
                    HttpThread.lastToastTime = System.currentTimeMillis();
                    Toast.makeText(MainApplication.getAppContext(), HTTP_ERROR_TEXT, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == HTTP_RESPONSE_SUCCESS) {
                // Resetting the shared count means the next lone error will not toast.
                HttpThread.errorCount = 0;
                Logger.logInfo(task.action + "," + "HTTP_RESPONSE_SUCCESS = " + response);

                if (task.callback != null) {
                    task.callback.onSuccess(response);
                }
            }
            // Drops any other messages still queued on this task's handler once one result has
            // been handled.
            task.handler.removeCallbacksAndMessages(null);
        }
    }

}
