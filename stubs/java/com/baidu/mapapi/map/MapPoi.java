// Stand-in for the Baidu map SDK's MapPoi (not served by any registry): a point of interest on the
// map; the stand-in map has none, so it carries nothing.
package com.baidu.mapapi.map;

public class MapPoi {
    MapPoi() {
    }
}
