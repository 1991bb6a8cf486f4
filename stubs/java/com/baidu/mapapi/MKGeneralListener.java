// Stand-in for Baidu's map SDK: hears the network state and the answer of the key check.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
