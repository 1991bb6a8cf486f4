/*
 * Carries the outcome of a server request (an integer result code, a session id and an error text)
 * and maps the result codes to Chinese messages. The static block fills resultMsgCn once when the
 * class loads, and showFailMsg looks up the message for a result and shows it in a dialog.
 */
package android.jiuliudaijia.model;

import android.app.Activity;
import android.jiuliudaijia.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HttpResult implements Serializable{
	
	public static final int resultFail = 0;
	public static final int resultOk = 1;
	public static final int resultRePhoneNum = 2;
	public static final int resultCaptchaTimeout = 3;
	public static final int resultCaptchaFlase = 4;
	public static final int resultOldPwdFlase = 5;
	public static final int resultPhoneNoCaptachaNotMatch = 6;
	public static final int resultSessionIdInvalid = 7;
	
	public static final int resultRequireCaptcha = 8;
	public static final int resultHasEvaluate = 9;	
	public static final int resultNoEvaluate = -9;//该订单未评价	
	
	public static final int resultUserWithoutAccountNoQR = -1;
	public static final int resultUserWithoutAccountNoGuest = -2;
	
	/**
	 * Holds no entry for resultOk, and resultSessionIdInvalid and resultRequireCaptcha map to the
	 * same text, so a message alone cannot tell those two codes apart.
	 */
	public static Map<Integer,String> resultMsgCn = new HashMap<Integer,String>();

	
	static {
		resultMsgCn.put(resultFail, "登陆失败");	
		resultMsgCn.put(resultRePhoneNum, "用户已注册");	
		
		resultMsgCn.put(resultCaptchaTimeout, "验证码超时");	
		resultMsgCn.put(resultCaptchaFlase, "验证码错误");
		resultMsgCn.put(resultOldPwdFlase, "原密码错误");	
		resultMsgCn.put(resultPhoneNoCaptachaNotMatch, "手机号码与发送验证码的手机不匹配");	
		resultMsgCn.put(resultSessionIdInvalid, "请先获取手机验证码");
		resultMsgCn.put(resultRequireCaptcha, "请先获取手机验证码");
		resultMsgCn.put(resultHasEvaluate, "该订单已评价");	
		resultMsgCn.put(resultNoEvaluate, "该订单未评价");	
		resultMsgCn.put(resultUserWithoutAccountNoQR, "该用户未绑定会员卡无法生成二维码");	
		resultMsgCn.put(resultUserWithoutAccountNoGuest, "该用户未绑定会员卡无法请客");	
	}


	private static final long serialVersionUID = -1402288549746514628L;
	
	/**
	 * Starts at 0, the same value as resultFail, so a result that is never set reads as a failure.
	 */
	int result = 0;
	String sessionID;
	String error;

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	
	/**
	 * Builds the dialog text from a fixed prefix and the mapped message: a result of 4 shows the
	 * resultCaptchaFlase text, and a code with no entry, such as resultOk, appends the word
	 * "null".
	 */
	public static void showFailMsg(Activity c,HttpResult ret)
	{
		Utils.showDailog(c, "处理失败，原因：" + resultMsgCn.get(ret.getResult()));
	}

}
