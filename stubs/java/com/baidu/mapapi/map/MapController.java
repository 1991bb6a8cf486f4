// Stand-in for Baidu's map SDK: keeps the map's centre and zoom (rotation settings are not acted
// on). The map opens on central Beijing until a centre is set.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(39908700, 116397500);
	float zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		mapView.invalidate();
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint center) {
		setCenter(center);
	}

	public void setRotationGesturesEnabled(boolean enabled) {
	}

	public void setRotateWithTouchEventCenterEnabled(boolean enabled) {
	}
}
