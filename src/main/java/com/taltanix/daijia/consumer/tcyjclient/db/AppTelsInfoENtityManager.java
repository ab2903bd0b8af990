/*
 * Reads AppTelsInfo rows through a DroidParts EntityManager bound to that class, either one row by
 * companyID or every row.
 */
package com.taltanix.daijia.consumer.tcyjclient.db;

import android.content.Context;

import com.taltanix.daijia.consumer.tcyjclient.data.AppTelsInfo;

import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class AppTelsInfoENtityManager extends EntityManager<AppTelsInfo> {

    public AppTelsInfoENtityManager(Context ctx) {
        super(AppTelsInfo.class, ctx);
    }

    public AppTelsInfo findOne(Long companyID) {
        // Builds a select with an equality test on the companyID column and returns only the first
        // row read.
        return readFirst(select().where("companyID", Is.EQUAL, companyID));
    }

    public List<AppTelsInfo> findAll() {
        return readAll(select());
    }

}
