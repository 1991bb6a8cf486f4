/*
 * Read-only holder for one finished order with every field as text; it is Serializable so a record
 * can be handed to another screen. CstRecordAdapter shows "已取消" in place of the amount when
 * totalPrice is blank.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

/**
 * One finished order (a consumption record). A cancelled order has a blank totalPrice.
 * isNotEvaluation is "9" once the order was evaluated and "-9" before (HttpResult's codes).
 */
public class PaidInfo implements Serializable {

	private static final long serialVersionUID = 5168273413880722451L;

	String orderID;
	String startAddress;
	String endAddress;
	String daijiaTime;
	String endTime;
	String driverNum;
	String driverName;
	String agentName;
	/**
	 * A plain number such as "58"; the list adds the 元 unit itself.
	 */
	String totalPrice;  //消费金额
	String comments;    //评价内容
	String isNotEvaluation;

	public String getOrderID() {
		return orderID;
	}
	public String getStartAddress() {
		return startAddress;
	}
	public String getEndAddress() {
		return endAddress;
	}
	public String getDaijiaTime() {
		return daijiaTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getDriverNum() {
		return driverNum;
	}
	public String getDriverName() {
		return driverName;
	}
	public String getAgentName() {
		return agentName;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getComments() {
		return comments;
	}
	public String getIsNotEvaluation() {
		return isNotEvaluation;
	}
}
