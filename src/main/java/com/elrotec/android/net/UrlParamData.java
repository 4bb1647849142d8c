/*
 * Supplies four fixed form fields as a UTF-8 url-encoded POST body for NetworkThread through the
 * ReqData interface.
 */
package com.elrotec.android.net;

import com.elrotec.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class UrlParamData implements ReqData {

    private String ctn;
    private String market;
    private String playid;
    private String device_id;

    /**
     * Each setter turns null into an empty string, so a field is null only if its setter was never
     * called.
     */
    public void setCtn(String ctn) {
        this.ctn = ctn == null ? "" : ctn;
    }

    public void setMarket(String market) {
        this.market = market == null ? "" : market;
    }

    public void setPlayid(String playid) {
        this.playid = playid == null ? "" : playid;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId == null ? "" : deviceId;
    }

    @Override
    public HttpEntity getHttpEntity() {
        // Fields are encoded in the fixed order ctn, market, playid, device_id, for example
        // ctn=1&market=a&playid=p&device_id=d.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("ctn", ctn));
        params.add(new BasicNameValuePair("market", market));
        params.add(new BasicNameValuePair("playid", playid));
        params.add(new BasicNameValuePair("device_id", device_id));

        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {

            LogUtil.d("params.toString() = " + params.toString());

            urlEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if building the entity throws; NetworkThread then sends the POST without a
        // body.
        return urlEncodedFormEntity;
    }
}
