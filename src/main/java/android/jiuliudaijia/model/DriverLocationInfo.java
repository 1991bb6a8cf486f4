/*
 * Serializable record of one driver: number, name, phone, agent details, level, trip count,
 * driving years, photo path, distance, position and current status, all held as strings behind
 * getters and setters. The three status constants are the exact text values that driverStatus is
 * compared against, and they match the states listed beside that field.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

public class DriverLocationInfo  implements Serializable {

	private static final long serialVersionUID = -4495733708194334271L;
	
	/**
	 * Status values are compared as exact strings, so code that sets or tests driverStatus should
	 * use these constants rather than retyped text.
	 */
	public static final String statusAvaible = "空闲";
	public static final String statusUsed = "代驾中";
	public static final String statusOrdered = "已确认";
	/**
	 * These five fields are already null by Java default, so after construction every field of a
	 * new instance is null until a setter is called.
	 */
	public DriverLocationInfo() { 
		distance  = null;
		driverLevel = null;
		daijiaCount = null;
		drivingExper = null;
		driverPhotoUrl = null;
	}	
	
	String driverBh;       //司机编号
	String distance ;      //司机与乘客之间的距离
	String driverLevel ;   //司机等级
	String daijiaCount ;   //司机被代次数
	String drivingExper ;  //驾龄
	String driverPhotoUrl; //司机照片的路径
	String driverName;
	String driverTel;
	String driverStatus; //司机状态： 空闲、已确认、代驾中 
	String agentName;
	String agentTel;
	/**
	 * Longitude and latitude are kept as text, so any numeric use of them first needs parsing.
	 */
	String driverLon;
	String driverLat;
	
	public String getDriverBh() {
		return driverBh;
	}
	public void setDriverBh(String driverBh) {
		this.driverBh = driverBh;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getDriverLevel() {
		return driverLevel;
	}
	public void setDriverLevel(String driverLevel) {
		this.driverLevel = driverLevel;
	}
	public String getDaijiaCount() {
		return daijiaCount;
	}
	public void setDaijiaCount(String daijiaCount) {
		this.daijiaCount = daijiaCount;
	}
	/**
	 * The accessors for drivingExper are spelled getDrivingexper and setDrivingexper, so code that
	 * looks them up by name must use that spelling.
	 */
	public String getDrivingexper() {
		return drivingExper;
	}
	public void setDrivingexper(String drivingexper) {
		this.drivingExper = drivingexper;
	}
	public String getDriverPhotoUrl() {
		return driverPhotoUrl;
	}
	public void setDriverPhotoUrl(String driverPhotoUrl) {
		this.driverPhotoUrl = driverPhotoUrl;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getDriverTel() {
		return driverTel;
	}
	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}
	public String getAgentName() {
		return agentName;
	}
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}
	public String getAgentTel() {
		return agentTel;
	}
	public void setAgentTel(String agentTel) {
		this.agentTel = agentTel;
	}
	public String getDriverLon() {
		return driverLon;
	}
	public void setDriverLon(String driverLon) {
		this.driverLon = driverLon;
	}
	public String getDriverLat() {
		return driverLat;
	}
	public void setDriverLat(String driverLat) {
		this.driverLat = driverLat;
	}
	public String getDriverStatus() {
		return driverStatus;
	}
	public void setDriverStatus(String driverStatus) {
		this.driverStatus = driverStatus;
	}
}
