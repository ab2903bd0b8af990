/*
 * Plain bean with a position, a free or busy status, a star score and the fields shown for the
 * person.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

/**
 * A service person as ServiceOverlay draws it.
 */
public class ServicePersonnel {

    public double latitude;
    public double longitude;
    /** 0 free, anything else busy. */
    public int status;
    public double star;
    public String name;
    public String workNo;
    public String headImage;
}
