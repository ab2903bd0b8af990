/*
 * Reads CurrentOrder rows through a DroidParts EntityManager bound to that class, either one row
 * by orderID or every row.
 */
package com.taltanix.daijia.consumer.tcyjclient.db;

import android.content.Context;

import com.taltanix.daijia.consumer.tcyjclient.data.CurrentOrder;

import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class CurrentOrderEntityManager extends EntityManager<CurrentOrder> {

    public CurrentOrderEntityManager(Context ctx) {
        super(CurrentOrder.class, ctx);
    }

    public CurrentOrder findOne(Long orderID) {
        // Builds a select with an equality test on the orderID column and returns only the first
        // row read.
        return readFirst(select().where("orderID", Is.EQUAL, orderID));
    }

    public List<CurrentOrder> findAll() {
        return readAll(select());
    }

}
