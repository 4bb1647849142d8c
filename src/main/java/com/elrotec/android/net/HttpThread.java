/*
 * Performs one HTTP request on its own thread with HttpURLConnection and reports the outcome to an
 * Android Handler. Callers set the method, handler and form data before start(). run() then opens
 * the connection, writes the form body for POST, and reads the whole body only on a 200 reply. In
 * finally it posts one Message whose what is the response code and whose obj is the body text.
 * Form data accumulates in a StringBuffer as key=value pairs joined by '&'.
 */
package com.elrotec.android.net;

import android.os.Handler;
import android.os.Message;

import com.elrotec.android.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpThread extends Thread {
    private String reqUrl;
    private String method = "GET";
    public static final String ENCODING_SET = "UTF-8";
    private String userAgent;
    private Handler handler;
    /**
     * Raw form body, built by addPostData or supplied whole by setPostData; it is sent only when
     * the method is exactly "POST".
     */
    private StringBuffer postData;

    public HttpThread(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    public HttpThread(String reqUrl, String method) {
        this.reqUrl = reqUrl;
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPostData(StringBuffer postData) {
        this.postData = postData;
    }

    /**
     * Each call appends key=value followed by '&', so calls with ("a","1") and ("b","2") give
     * "a=1&b=2&"; run() drops the last '&' before sending.
     */
    public void addPostData(String key, String value) {
        if (postData == null) {
            postData = new StringBuffer();
        }

        postData.append(key).append("=").append(value).append("&");
    }

    @Override
    public void run() {
        HttpURLConnection http = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            LogUtil.i("reqUrl = " + reqUrl);
            URL url = new URL(reqUrl);
            http = (HttpURLConnection) url.openConnection();
            // Connecting and reading each wait up to 20000 ms (20 s) before failing into the catch
            // block.
            http.setConnectTimeout(20000);
            http.setReadTimeout(20000);
            http.setDefaultUseCaches(false);
            http.setUseCaches(false);
            http.setRequestMethod(method);
            http.setDoInput(true);

            // set user-agent if one is given
            if (userAgent != null) {
                http.setRequestProperty("User-Agent", userAgent);
                http.connect();
            }

            // set post data
            if (method.equals("POST") && postData != null) {
                http.setDoOutput(true);

                http.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=" + ENCODING_SET);
                String postdata = postData.toString();
                if (postdata.endsWith("&")) {
                    postdata = postdata.substring(0, postdata.length() - 1);
                }
                PrintWriter wr = new PrintWriter(new OutputStreamWriter(
                        http.getOutputStream(), ENCODING_SET));

                wr.write(postdata);
                wr.flush();
                wr.close();
            }

            LogUtil.i("http.getResponseCode() = " + http.getResponseCode());
            LogUtil.i("http.getResponseMessage() = " + http.getResponseMessage());
            LogUtil.i("http.getContentLength() = " + http.getContentLength());
            LogUtil.i("http.getErrorStream() = " + http.getErrorStream());

            // input stream
            InputStream is = http.getInputStream();
            // Only a 200 reply is read, so other 2xx codes leave the buffer empty. For 4xx/5xx
            // replies getInputStream() above throws, control jumps to catch, and the body also
            // stays empty.
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LogUtil.d("is.available() = " + is.available());
                byte[] buffer = new byte[2048];
                int len = -1;
                long time1 = System.currentTimeMillis();
                // Reads in 2048-byte chunks until read() returns -1 at end of stream.
                while (true) {
                    len = is.read(buffer);
                    if (len <= -1) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                baos.close();
                LogUtil.d("read time = " + (System.currentTimeMillis() - time1));
                LogUtil.d("baos.size() = " + baos.size());
            }

            is.close();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Without a handler nothing is reported; the connection is only closed.
            if (handler != null) {
                LogUtil.d("handler message send = " + handler);

                // If the connection never opened, http is null here, so the call throws and the
                // catch logs it. responseCode then stays 0 and is reported as 204
                // (HTTP_NO_CONTENT), so a set handler always receives a message.
                int responseCode = 0;
                try {
                    responseCode = http.getResponseCode();
                    http.disconnect();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (responseCode == 0) {
                    responseCode = HttpURLConnection.HTTP_NO_CONTENT;
                }

                // what carries the HTTP status and obj the body as text, which is empty unless a
                // 200 body was read.
                Message.obtain(handler, responseCode, baos.toString()).sendToTarget();

            } else if (http != null) {
                http.disconnect();
            }

        }
    }
}
