/*
 * Droidparts entity row in current_order. CurrentOrderActivity recreates all rows from each
 * successful queryCurrentOrder answer, then lists them with orderBookTime formatted as epoch
 * milliseconds.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * An open order of the member, as queryCurrentOrder returns it, stored through
 * CurrentOrderEntityManager.
 */
@Table(name = "current_order")
public class CurrentOrder extends Entity {

    @Column
    public long orderID;
    @Column(nullable = true)
    public String orderNumber;
    @Column(nullable = true)
    public String orderBookAddress;
    @Column(nullable = true)
    public String orderDriverName;
    @Column(nullable = true)
    public String orderStatus;
    @Column
    public long orderBookTime;
}
