/*
 * Runs one HTTP request per thread and returns the result through an Android Handler. execute
 * builds the thread from a parameter map whose at entry names the endpoint. run turns the other
 * entries into a URL-encoded query string plus form parts, sends the request with 30-second
 * timeouts, and posts exactly one message holding either the body or an error. The handler then
 * calls the ParseCallback, counts consecutive failures to throttle a network toast, and tracks a
 * logged-out state in static fields shared by all requests.
 */
package com.tordera.loan.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.loan.R;
import com.tordera.loan.MainApplication;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ServerUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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

public class HttpThread extends Thread {

    /**
     * Set when a response carries code -1 and cleared by the next response handled in the other
     * branch. Only the first of consecutive -1 responses opens the login panel.
     */
    public static boolean loggedOut = false;
    /**
     * Counts consecutive failed requests across all threads. Any successful response resets it to
     * zero.
     */
    public static int errorCount = 0;
    /**
     * Time the network toast was last shown, used to allow at most one toast per five minutes.
     */
    public static long lastToastTime = 0L;
    private String action;
    /**
     * Created in the constructor, so it binds to the Looper of the thread calling execute.
     * Callbacks therefore run on that thread rather than this worker, and execute needs a thread
     * with a Looper.
     */
    private HttpThread.ResponseHandler handler;
    private Map<String, String> params;
    private ParseCallback callback;
    /**
     * execute sets this to false and nothing in this class sets it to true, so requests from
     * execute take the GET branch of run.
     */
    private boolean isPost;

    private HttpThread(Map<String, String> params, ParseCallback callback) {
        this.callback = callback;
        this.params = params;
        this.handler = new HttpThread.ResponseHandler(this);
    }

    public static void execute(Map<String, String> params, ParseCallback callback) {
        HttpThread thread = create(params, callback);
        if (thread != null) {
            thread.isPost = false;
            thread.start();
        }
    }

    private static HttpThread create(Map<String, String> params, ParseCallback callback) {
        return new HttpThread(params, callback);
    }

    @Override
    public void run() {
        MultipartEntity formEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        // The base URL is loaded from the req_url string resource the first time it is found
        // empty.
        if (TextUtils.isEmpty(ServerUrls.apiBaseUrl)) ServerUrls.apiBaseUrl = MainApplication.getAppContext().getResources().getString(R.string.req_url);

        String url = ServerUrls.apiBaseUrl;
        StringBuilder sbUrl = new StringBuilder(url);
        String at = "";
        StringBuilder sParams = new StringBuilder("");

        // The map's iteration order decides the order of query parameters. Entries with a null
        // value are left out entirely.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param != null && param.getValue() != null) {
                // The one-argument encode uses the platform default charset. The same encoded text
                // is also used as the form part's value.
                String value = URLEncoder.encode(param.getValue());
                // The at value is appended raw to the base URL followed by '?', and kept as action
                // for logging and checks. It never becomes a query parameter. Example:
                // at=Loan/delApply with id=3 gives a URL ending "Loan/delApply?" followed by id=3
                // and the other pairs joined by '&'.
                if ("at".equals(param.getKey())) {
                    at = param.getValue();
                    this.action = at;
                    sbUrl.append(at);
                    sbUrl.append("?");
                } else {
                    if (sParams.length() > 0) {
                        sParams.append("&");
                    }

                    sParams.append(param.getKey());
                    sParams.append("=");
                    sParams.append(value);

                    try {
                        formEntity.addPart(param.getKey(), new StringBody(value, Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        sbUrl.append(sParams);
        StringBuilder response = new StringBuilder();
        Message msg;
        try {
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            // Spaces are stripped from the whole URL before sending. By this point URLEncoder has
            // already turned spaces in values into '+'.
            StringBuilder url1 = new StringBuilder(sbUrl.toString().replace(" ", ""));
            HttpResponse httpResponse;
            if (this.isPost) {
                Logger.logInfoTag("LPP_SEND", this.action + ",request post = " + url1);
                HttpPost httpPost = new HttpPost(url + at);
                httpPost.setEntity(formEntity);
                httpResponse = client.execute(httpPost);
            } else {
                Logger.logInfoTag("LPP_SEND", this.action + ",request get = " + url1);
                httpResponse = client.execute(new HttpGet(url1.toString()));
            }

            // A status other than 200 leaves response empty, which is reported the same way as an
            // IOException.
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                InputStream content = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // exactly one result message per request, whether it succeeded or failed
            if (!TextUtils.isEmpty(response.toString())) {
                // what 0 carries the body in obj. arg2 1 marks an Api/index request, whose
                // failures never trigger the toast.
                msg = new Message();
                msg.what = 0;
                msg.obj = response.toString();
                if (!"Api/index".equals(this.action)) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
            } else {
                // what 1 with arg1 100 passes error code 100 to onFailure. obj stays null, so the
                // failure reason is null.
                msg = new Message();
                msg.what = 1;
                msg.arg1 = 100;
                if (!"Api/index".equals(this.action)) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
            }

            this.handler.sendMessage(msg);
        }

    }

    /**
     * Delivers one HttpThread's result on the caller's Looper. Each thread gets its own handler,
     * which keeps a reference to that thread for its action and callback.
     */
    private static final class ResponseHandler extends Handler {

        private HttpThread owner;

        private ResponseHandler(HttpThread owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = (String) msg.obj;
            HttpThread instance = this.owner;
            if (instance == null) {
                Logger.logWarnTag("LPP_RCV", "instance == null");
            } else {
                if (msg.what == 1) {
                    Logger.logInfoTag("LPP_RCV", this.owner.action + ",HTTP_RESPONSE_ERROR = " + response);
                    if (instance.callback != null) {
                        this.owner.callback.onFailure(msg.arg1, response);
                    }

                    // Example: a first failure sets the count to 1 and shows no toast. A second
                    // consecutive failure raises it to 2 and shows the toast if 300000 ms have
                    // passed since the last one and the request was not Api/index.
                    ++HttpThread.errorCount;
                    if (HttpThread.errorCount > 1 && System.currentTimeMillis() - lastToastTime > 300000L && msg.arg2 == 0) {
                        lastToastTime = System.currentTimeMillis();
                        Toast.makeText(MainApplication.getAppContext(), "访问出错，请检查网络连接", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == 0) {
                    HttpThread.errorCount = 0;
                    Logger.logInfoTag("LPP_RCV", this.owner.action + ",HTTP_RESPONSE_SUCCESS = " + response);
                    int code = ResponseParser.parseCode(response);
                    Logger.logInfoTag("LPP_RCV", this.owner.action + ",code = " + code);
                    // The first -1 marks the session logged out and reports failure. A second -1
                    // in a row skips this branch, clears the flag and is passed to onSuccess.
                    if (code == -1 && !HttpThread.loggedOut) {
                        loggedOut = true;
                        // The login request's own onFailure shows the panel; any other opens it here.
                        if (!"Login/loginPhone".equals(this.owner.action)) {
                            MainActivity.showLoginPanel(false);
                        }
                        if (instance.callback != null) {
                            this.owner.callback.onFailure(code, response);
                        }
                    } else {
                        loggedOut = false;
                        if (instance.callback != null) {
                            this.owner.callback.onSuccess(response);
                        }
                    }
                }

                // Clears anything still queued on this handler once the single result has been
                // handled.
                this.owner.handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
