/*
 * Creates daijia.db at version 1, with the member, app_tels_info and current_order tables derived
 * by droidparts from the entity classes.
 */
package com.taltanix.daijia.consumer.tcyjclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.taltanix.daijia.consumer.tcyjclient.data.AppTelsInfo;
import com.taltanix.daijia.consumer.tcyjclient.data.CurrentOrder;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;

import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * The app's database: one table for each stored entity.
 */
public class DBOpenHelper extends AbstractDBOpenHelper {

    private static final String DB_NAME = "daijia.db";
    /**
     * Raising this makes the open helper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 1;

    public DBOpenHelper(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // A new entity class must be listed here too, or a fresh install gets no table for it.
        createTables(db, Member.class, AppTelsInfo.class, CurrentOrder.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
