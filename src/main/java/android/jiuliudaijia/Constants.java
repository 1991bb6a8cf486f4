package android.jiuliudaijia;

/**
 * 常量
 */
public class Constants {
	/** 验证码短信的发送号码，收到其中之一发来的短信才自动填写验证码 */
	public static final String[] MSG_NUMBERS = { "106900000001", "106900000002" };
}
