/*
 * Read-only holder for the client's invitation code and reward amount, both kept as text.
 */
package android.jiuliudaijia.model;

/**
 * The client's own invitation code and the reward amount the agent pays for each friend who binds
 * it.
 */
public class InviteInfo {

	String code;
	String amount;

	public String getCode() {
		return code;
	}
	public String getAmount() {
		return amount;
	}
}
