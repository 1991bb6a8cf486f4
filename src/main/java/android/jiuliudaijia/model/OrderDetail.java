/*
 * Data holder for one open order as the server lists it, with every field kept as text and only
 * getters; it is Serializable so it can be passed between screens.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

/**
 * One reserved (open) order as the server lists it. The driver fields are empty until a driver is
 * assigned.
 */
public class OrderDetail implements Serializable {

	private static final long serialVersionUID = -3206387165416384870L;

	String orderID;
	String startAddress;
	String daijiaTime;   //代驾时间
	String driverNum;    //所需司机数
	String driverName;
	String driverTel;

	public String getOrderID() {
		return orderID;
	}
	public String getStartAddress() {
		return startAddress;
	}
	public String getDaijiaTime() {
		return daijiaTime;
	}
	public String getDriverNum() {
		return driverNum;
	}
	public String getDriverName() {
		return driverName;
	}
	public String getDriverTel() {
		return driverTel;
	}
}
