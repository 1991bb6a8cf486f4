/*
 * Converts Baidu GeoPoint micro-degree integers to degrees and computes great-circle distances
 * with the haversine formula on a sphere of the mean Earth radius.
 */
package android.jiuliudaijia.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 地图坐标工具
 */
public class MapUtil {
	/** 地球平均半径（米） */
	private static final double EARTH_RADIUS = 6371000;

	/** 纬度（度），GeoPoint 以微度保存 */
	public static double getGeoPointLatitude(GeoPoint gp) {
		// Example: a latitudeE6 of 39915000 gives 39.915 degrees.
		return gp.getLatitudeE6() / 1E6;
	}

	/** 经度（度） */
	public static double getGeoPointLongitude(GeoPoint gp) {
		return gp.getLongitudeE6() / 1E6;
	}

	/**
	 * 两点间的球面距离（米），参数为度
	 */
	public static double GetShortDistance(double lon1, double lat1, double lon2,
			double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(radLat1)
				* Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Clamping sqrt(a) to 1 keeps asin defined when rounding pushes it just above 1 for nearly
		// opposite points.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
