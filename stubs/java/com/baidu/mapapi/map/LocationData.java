// Stand-in for Baidu's map SDK: the position a MyLocationOverlay shows, in degrees.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
}
