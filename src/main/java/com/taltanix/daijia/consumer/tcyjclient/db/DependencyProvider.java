/*
 * Droidparts asks this provider for the open helper. One helper is made in the constructor and
 * returned on every call, so every entity manager gets the same database.
 */
package com.taltanix.daijia.consumer.tcyjclient.db;

import android.content.Context;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * Named in the manifest as droidparts' dependency provider; hands the entity managers their
 * database.
 */
public class DependencyProvider extends AbstractDependencyProvider {

    private final DBOpenHelper dbOpenHelper;

    public DependencyProvider(Context ctx) {
        super(ctx);
        dbOpenHelper = new DBOpenHelper(ctx);
    }

    @Override
    public AbstractDBOpenHelper getDBOpenHelper() {
        return dbOpenHelper;
    }
}
