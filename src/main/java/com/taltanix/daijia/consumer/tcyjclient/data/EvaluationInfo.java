/*
 * Plain bean; starLevel is a boxed Double, so it may be null.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

/**
 * One customer review of a driver from pageRateByDriver.
 */
public class EvaluationInfo {

    public long created;
    public String content;
    public Double starLevel;
}
