// Stand-in for the Baidu search SDK's GeoCodeOption (not served by any registry): the city and
// address text of a forward geocoding request.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
    String city;
    String address;

    public GeoCodeOption city(String city) {
        this.city = city;
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }
}
