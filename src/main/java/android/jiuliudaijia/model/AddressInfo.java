/*
 * Plain data holder for a place. It is Serializable so it can be put into an Intent as an extra,
 * and its fields match the addressInfo table's columns except userTel.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

/**
 * One place: a search history entry kept in the local addressInfo table, or a place found by the
 * map search and handed back to the order form. The distance is display text such as "850米".
 */
public class AddressInfo implements Serializable {

	/**
	 * Fixed so that serialized instances still read back after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 2905132297367025113L;

	int id;
	String name;
	String address;
	/**
	 * Latitude and longitude are plain doubles and stay 0 when never set.
	 */
	double latitude;
	double longitude;
	double accuracy;
	String distance;
	String dataType;

	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
