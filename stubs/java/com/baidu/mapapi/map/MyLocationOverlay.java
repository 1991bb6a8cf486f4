// Stand-in for Baidu's map SDK: shows the user's position (MapView draws it as a blue dot).
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}
}
