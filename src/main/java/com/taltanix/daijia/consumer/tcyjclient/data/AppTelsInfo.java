/*
 * Droidparts entity kept in the app_tels_info table and built from one JSON object by fromJson.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import android.content.Context;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.json.JSONObject;

/**
 * One hotline number from getAppSetting's data.tels, for a city and a company, or a city's main line.
 */
@Table(name = "app_tels_info")
public class AppTelsInfo extends Entity {

    @Column
    public String city;
    @Column
    public long companyID;
    @Column(nullable = true)
    public String tel;
    @Column
    public boolean isMain;

    /**
     * Returns null for an entry without a city, which the callers skip.
     */
    public static AppTelsInfo fromJson(JSONObject jo, Context ctx) {
        if (jo == null || jo.isNull("city")) {
            return null;
        }
        AppTelsInfo info = new AppTelsInfo();
        info.city = jo.optString("city");
        // A missing companyID becomes 0, and a missing isMain becomes false.
        info.companyID = jo.optLong("companyID");
        // Unlike the other text here, a JSON null tel stays a real null rather than optString's
        // text, which the nullable column allows.
        info.tel = jo.isNull("tel") ? null : jo.optString("tel");
        info.isMain = jo.optBoolean("isMain");
        return info;
    }
}
