// Stand-in for the Baidu map SDK's Overlay (not served by any registry): something shown on a
// BaiduMap; remove() takes it off again (used by OverlayManager).
package com.baidu.mapapi.map;

public abstract class Overlay {
    final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
