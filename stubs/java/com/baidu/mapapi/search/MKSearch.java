// Stand-in for Baidu's map SDK: the place search looks through the small table of places below
// (around lat 39.9087, lon 116.3975, where the server's stand-in puts its drivers) and answers
// later on the main thread, as the real search answers from Baidu's servers.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKEvent;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKSearch {
	// name, address, latitude, longitude
	private static final Object[][] PLACES = {
			{ "天安门广场", "北京市东城区东长安街", 39.9055, 116.3976 },
			{ "国家大剧院", "北京市西城区西长安街2号", 39.9038, 116.3892 },
			{ "北京饭店", "北京市东城区东长安街33号", 39.9092, 116.4105 },
			{ "王府井百货大楼", "北京市东城区王府井大街255号", 39.9149, 116.4105 },
			{ "前门大街", "北京市东城区前门大街", 39.8965, 116.3980 },
			{ "崇文门饭店", "北京市东城区崇文门西大街2号", 39.9010, 116.4165 },
			{ "北海公园", "北京市西城区文津街1号", 39.9254, 116.3894 },
			{ "西单大悦城", "北京市西城区西单北大街131号", 39.9100, 116.3735 },
			{ "北京西站", "北京市丰台区莲花池东路118号", 39.8946, 116.3220 },
			{ "首都机场T3航站楼", "北京市顺义区首都机场路", 40.0535, 116.6100 },
			{ "天津站", "天津市河北区新纬路1号", 39.1360, 117.2100 } };

	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	// Places whose name or address holds key and, when centre is not null, lie within radius
	// metres of it. The result is null, with MKEvent.ERROR_RESULT_NOT_FOUND, when none do.
	public void poiSearchNearBy(String key, GeoPoint centre, int radius) {
		final ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		for (Object[] p : PLACES) {
			String name = (String) p[0], address = (String) p[1];
			double lat = (Double) p[2], lon = (Double) p[3];
			if (!name.contains(key) && !address.contains(key)) {
				continue;
			}
			if (centre != null && distance(centre.getLatitudeE6() / 1E6,
					centre.getLongitudeE6() / 1E6, lat, lon) > radius) {
				continue;
			}
			MKPoiInfo info = new MKPoiInfo();
			info.name = name;
			info.address = address;
			info.pt = new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			found.add(info);
		}
		final MKSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (found.isEmpty()) {
					l.onGetPoiResult(null, 0, MKEvent.ERROR_RESULT_NOT_FOUND);
				} else {
					l.onGetPoiResult(new MKPoiResult(found), 0, 0);
				}
			}
		});
	}

	// Haversine distance in metres.
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
