/*
 * Plain bean holding the amount, description, creation time and issue status of one application.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

/**
 * One invoice application from queryReceipt.
 */
public class Invoice {

    public double money;
    public String billingDesc;
    public long created;
    /** 1 issued, anything else not yet. */
    public int status;
}
