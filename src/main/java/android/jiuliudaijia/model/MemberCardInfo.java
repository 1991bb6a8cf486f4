/*
 * Serializable record of a member card's details (card number, cash balance, consumption count,
 * card type, gift balance and fakaTime), all stored as strings and exposed through plain getters
 * and setters. Balances and counts are held as text, so any arithmetic on them needs parsing
 * first.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

public class MemberCardInfo   implements Serializable{

	private static final long serialVersionUID = 7319128893190638179L;
	
	String mcardID;//会员卡号
	String cash;///人民币余额
	String consumeNum;//总消费次数
	String cardType;//会员卡类型
	String giftCash;//礼品余额
	String fakaTime;
	
	public String getMcardID() {
		return mcardID;
	}
	public void setMcardID(String mcardID) {
		this.mcardID = mcardID;
	}
	public String getFakaTime() {
		return fakaTime;
	}
	public void setFakaTime(String fakaTime) {
		this.fakaTime = fakaTime;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getCash() {
		return cash;
	}
	public void setCash(String cash) {
		this.cash = cash;
	}
	public String getGiftCash() {
		return giftCash;
	}
	public void setGiftCash(String giftCash) {
		this.giftCash = giftCash;
	}
	public String getConsumeNum() {
		return consumeNum;
	}
	public void setConsumeNum(String consumeNum) {
		this.consumeNum = consumeNum;
	}
}
