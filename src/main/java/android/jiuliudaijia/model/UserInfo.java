/*
 * The app keeps a client's server record here: ID, name, phone, agent and sex. Only some fields
 * have getters, so the ID and agent can be set here but not read back.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

/**
 * The client as the server keeps it. Passed to EditInfoActivity in an intent, hence Serializable.
 */
public class UserInfo implements Serializable {

	/**
	 * A fixed value keeps the serialized form of this class stable across builds, so an intent
	 * extra written by one build can be read by another.
	 */
	private static final long serialVersionUID = -6513734913442516730L;

	String clientID;
	String name;
	String userTel;
	String agentID;
	String sex;   //男 or 女

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUserTel() {
		return userTel;
	}
	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}
	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
}
