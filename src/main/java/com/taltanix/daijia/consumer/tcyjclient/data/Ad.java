/*
 * Builds an Ad from one JSON object with optString, so a missing image or url comes back as an
 * empty string rather than throwing.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import android.content.Context;

import org.json.JSONObject;

/**
 * One home page ad from getAppSetting's data.adverList: its picture and the page it opens.
 */
public class Ad {

    private String image;
    private String url;

    public static Ad fromJson(JSONObject jo, Context ctx) {
        Ad ad = new Ad();
        ad.image = jo.optString("image");
        ad.url = jo.optString("url");
        return ad;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
