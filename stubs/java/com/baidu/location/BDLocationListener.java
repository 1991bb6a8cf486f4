// Stand-in for Baidu's location SDK: hears each location LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
