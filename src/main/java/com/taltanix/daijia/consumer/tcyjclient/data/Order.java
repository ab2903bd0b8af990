/*
 * Plain Serializable bean, so a whole order, cost and both addresses included, can go into an
 * Intent.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import java.io.Serializable;

/**
 * A finished order from historyOrder; passed between screens as the "order" extra.
 */
public class Order implements Serializable {

    public long orderID;
    public String orderNumber;
    public double orderTotalCost;
    public String orderBookAddress;
    public String orderTargetAddress;
    public boolean orderIsRate;
    public String orderDriverName;
    public long orderBookTime;
}
