/*
 * Mutable holder filled step by step while the user builds an order, then read when the order is
 * sent. The start place is held twice: as the full AddressInfo with coordinates and as the
 * beginPlace text.
 */
package android.jiuliudaijia.model;

/**
 * An order being put together on the phone before it is sent: where and when, how many drivers,
 * who to contact, and the user placing it.
 */
public class OrderInfo {

	AddressInfo startPlaceAddressInfo;
	String beginPlace;
	String endPlace;
	/**
	 * Kept as text, for example "30" for half an hour from now.
	 */
	String driveTime;   //多少分钟后出发
	/**
	 * The only numeric field; it is 0 until set.
	 */
	int driverCount;
	String contactName;
	String contactTel;
	/**
	 * Unlike AddressInfo and the list models, this class is not Serializable, so it cannot be put
	 * into an Intent as it is.
	 */
	UserInfo userInfo;

	public AddressInfo getStartPlaceAddressInfo() {
		return startPlaceAddressInfo;
	}
	public void setStartPlaceAddressInfo(AddressInfo startPlaceAddressInfo) {
		this.startPlaceAddressInfo = startPlaceAddressInfo;
	}
	public String getBeginPlace() {
		return beginPlace;
	}
	public void setBeginPlace(String beginPlace) {
		this.beginPlace = beginPlace;
	}
	public String getEndPlace() {
		return endPlace;
	}
	public void setEndPlace(String endPlace) {
		this.endPlace = endPlace;
	}
	public String getDriveTime() {
		return driveTime;
	}
	public void setDriveTime(String driveTime) {
		this.driveTime = driveTime;
	}
	public int getDriverCount() {
		return driverCount;
	}
	public void setDriverCount(int driverCount) {
		this.driverCount = driverCount;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactTel() {
		return contactTel;
	}
	public void setContactTel(String contactTel) {
		this.contactTel = contactTel;
	}
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
