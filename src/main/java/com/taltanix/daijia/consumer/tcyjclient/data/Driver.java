/*
 * Plain Serializable bean, so it can go into an Intent. GetViewAdapter shows carName and carPhoto
 * for 专车 orders, and the driver name, user name and head otherwise.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import java.io.Serializable;

/**
 * A driver (代驾) or private car (专车) from queryNearDrivers; passed between screens as the
 * "driver" extra.
 */
public class Driver implements Serializable {

    public long driverId;
    public String driverName;
    public String driverUserName;
    public String driverHead;
    public String carName;
    public String carPhoto;
    public double driverLat;
    public double driverLng;
    /** 0 free, anything else busy. */
    public int driverStatus;
    public Double driverStar;
    public int driverTimes;
    public int driverJialing;
    public String driverDistance;
}
