/*
 * Runs one HTTP GET, POST or HEAD through an AndroidHttpClient and reports the result to a Handler
 * as a Message whose what is RECEIVED_SUCCEEDED or RECEIVED_FAIL. Callers set the URL, method,
 * request data, user agent and handler through setters. They then either start() the thread, whose
 * run() calls getHttpResponse(), or call getHttpResponse() directly. The request data object
 * supplies the POST body and is also returned as the message payload when the server answers with
 * a non-200 status. Interrupting this thread suppresses any message not yet sent.
 */
package com.elrotec.android.net;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;

public class NetworkThread extends Thread {
    private static final String TAG = "[NetworkThread]";

    //Recieved success code of MSG
    public static final int RECEIVED_SUCCEEDED = 100;
    //Recieved fail code of MSG
    public static final int RECEIVED_FAIL = 200;

    private static final String USER_AGENT = "";
    private String httpMethod = "GET";
    //default value
    private Handler handler = null;
    //addtion value
    private SendToTargetObject sendToTargetObject;
    /**
     * When non-null and non-empty this URL is used; the scheme, host, port, path and fragment
     * fields build the URI only when it is unset.
     */
    private String reqFullUrl;
    private String scheme, host, path, fragment;
    private int port;
    private ReqData reqData;
    private String reqUserAgent;
    private String cookieValue;

    public NetworkThread() {
        super();
    }

    @Override
    public void run() {
        getHttpResponse();
    }

    /**
     * Returns the UTF-8 body only for a 200 GET/POST with no handler set. In every other case it
     * returns an empty string and the outcome goes to the handler, if one is set.
     */
    public String getHttpResponse() {
        LogUtil.d("NetworkThread.getHttpResponse reqFullUrl = " + this.reqFullUrl);

        AndroidHttpClient client = null;
        String receivedMessage = "";

        try {
            URI uri = null;
            if (this.reqFullUrl != null && !this.reqFullUrl.equals("")) {
                uri = new URI(this.reqFullUrl);
            } else {
                uri = new URI(scheme, null, host, port, path, null, fragment);
            }

            HttpUriRequest reqHttp = null;
            LogUtil.d("NetworkThread.getHttpResponse reqHttpMethod = " + this.httpMethod);
            // Method matching is case-sensitive, and anything other than "POST" or "HEAD" becomes
            // a GET.
            if (this.httpMethod.equals("POST")) {
                reqHttp = new HttpPost(uri);

                reqHttp.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                // reqData must be set for POST: a null reqData throws here and ends in the generic
                // catch as RECEIVED_FAIL carrying the exception. A null entity, which UrlParamData
                // returns when encoding fails, sends the POST with no body.
                HttpEntity httpEntity = this.reqData.getHttpEntity();
                if (httpEntity != null) {
                    ((HttpPost) reqHttp).setEntity(this.reqData.getHttpEntity());
                }

            } else if (this.httpMethod.equals("HEAD")) {
                reqHttp = new HttpHead(uri);
            } else {
                reqHttp = new HttpGet(uri);

            }

            LogUtil.d("NetworkThread.getHttpResponse reqUserAgent = " + this.reqUserAgent);

            if (this.reqUserAgent != null) {
                // A new client is created per call and closed in finally, including after an
                // interrupt or an exception.
                client = AndroidHttpClient.newInstance(this.reqUserAgent);
            } else {
                client = AndroidHttpClient.newInstance(USER_AGENT);
            }

            // isInterrupted() reads this thread object's flag, so calling interrupt() on it
            // cancels before execute and before each send. The InterruptedException is only logged
            // and no message goes out.
            if (isInterrupted()) { throw new InterruptedException(); }

            LogUtil.d("NetworkThread.getHttpResponse client.execute");
            HttpResponse response = client.execute(reqHttp);
            LogUtil.d("NetworkThread.getHttpResponse statusCode = " + response.getStatusLine().getStatusCode());

            if (isInterrupted()) { throw new InterruptedException(); }

            HttpEntity entity;
            Message message;

            int statusCode = response.getStatusLine().getStatusCode();

            // A HEAD reply is always sent under RECEIVED_FAIL with the status code as a String in
            // obj, even for 200, so the handler tells it apart by the type of obj.
            if (this.httpMethod.equals("HEAD")) {

                message = Message.obtain(handler, RECEIVED_FAIL);
                message.obj = String.valueOf(statusCode);

                if (isInterrupted()) { throw new InterruptedException(); }

                message.sendToTarget();

            } else if (statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();

                ByteArrayOutputStream resultInput = new ByteArrayOutputStream();
                // writeTo drains the whole entity into memory before it is decoded as UTF-8.
                entity.writeTo(resultInput);
                resultInput.flush();
                resultInput.close();

                if (handler != null) {

                    message = Message.obtain(handler, RECEIVED_SUCCEEDED);
                    // After setHandler(handler, object), the body goes into the shared
                    // SendToTargetObject alongside the caller's object, and that wrapper is sent
                    // instead of a bare String.
                    if (this.sendToTargetObject == null) {
                        message.obj = resultInput.toString(HTTP.UTF_8);
                    } else {
                        this.sendToTargetObject.setObject(resultInput.toString(HTTP.UTF_8));
                        message.obj = sendToTargetObject;
                    }

                    if (isInterrupted()) { throw new InterruptedException(); }

                    LogUtil.d("NetworkThread.getHttpResponse send handler = " + handler);
                    message.sendToTarget();

                } else {
                    receivedMessage = resultInput.toString(HTTP.UTF_8);
                    LogUtil.d("NetworkThread.getHttpResponse receivedMessage = " + receivedMessage);
                }

            } else {
                entity = response.getEntity();
                ByteArrayOutputStream resultInput = new ByteArrayOutputStream();
                // The error body is read fully, which consumes the entity, and is then discarded.
                // The handler gets the request data instead: a 404, for example, sends
                // RECEIVED_FAIL with obj = reqData.
                entity.writeTo(resultInput);
                resultInput.flush();
                resultInput.close();

                if (handler != null) {
                    message = Message.obtain(handler, RECEIVED_FAIL);
                    message.obj = this.reqData;

                    if (isInterrupted()) { throw new InterruptedException(); }

                    message.sendToTarget();
                }
            }
        } catch (InterruptedException ie) {
            LogUtil.e("NetworkThread.getHttpResponse InterruptedException : ie = " + ie);
        } catch (Exception e) {
            LogUtil.e("NetworkThread.getHttpResponse getHttpResponse() : e = " + e);

            LogUtil.e("NetworkThread.getHttpResponse handler = " + handler);

            // Exceptions such as a malformed URI or a network failure reach the handler as
            // RECEIVED_FAIL with the exception itself in obj.
            if (handler != null) {
                Message message = Message.obtain(handler, RECEIVED_FAIL);
                message.obj = e;
                message.sendToTarget();
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }

        LogUtil.d("NetworkThread.getHttpResponse getHttpResponse end");

        return receivedMessage;
    }

    public String getReqUrl() {
        return reqFullUrl;
    }

    public void setReqUrl(String reqUrl) {
        this.reqFullUrl = reqUrl;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Stores the caller's object in a fresh wrapper. Calling the one-argument setHandler
     * afterwards does not clear it, so the wrapper stays in use.
     */
    public void setHandler(Handler handler, Object object) {
        this.handler = handler;

        this.sendToTargetObject = new SendToTargetObject();
        this.sendToTargetObject.setOtherObject(object);
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public ReqData getReqData() {
        return reqData;
    }

    public void setReqData(ReqData reqData) {
        this.reqData = reqData;
    }

    public String getReqUserAgent() {
        return this.reqUserAgent;
    }

    public void setReqUserAgent(String reqUserAgent) {
        this.reqUserAgent = reqUserAgent;
    }

}
