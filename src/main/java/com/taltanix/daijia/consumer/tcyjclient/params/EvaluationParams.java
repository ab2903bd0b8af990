/*
 * getToken builds the field list from this object and hands it to SecurityUtils.getToken, so the
 * token is an MD5 over driverId, page, limit, timestamp and appKey.
 */
package com.taltanix.daijia.consumer.tcyjclient.params;

import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields of one pageRateByDriver request, in the order they are sent and signed.
 */
public class EvaluationParams {

    public final long driverId;
    public final int page;
    public final String limit;
    /**
     * Taken once at construction, so repeated getToken calls on one instance return the same
     * token. A later request needs a new instance for a newer timestamp.
     */
    public final String timestamp = String.valueOf(System.currentTimeMillis());
    public final String appKey = "YOUR_APP_KEY";

    public EvaluationParams(long driverId, int page, String limit) {
        this.driverId = driverId;
        this.page = page;
        this.limit = limit;
    }

    public String getToken() {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("driverId", String.valueOf(driverId)));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("limit", limit));
        params.add(new BasicNameValuePair("timestamp", timestamp));
        params.add(new BasicNameValuePair("appKey", appKey));
        return SecurityUtils.getToken(params);
    }
}
