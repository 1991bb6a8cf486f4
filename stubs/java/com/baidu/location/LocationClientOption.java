// Stand-in for Baidu's location SDK: the options are kept, not acted on.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType, addrType;
	int priority, scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
