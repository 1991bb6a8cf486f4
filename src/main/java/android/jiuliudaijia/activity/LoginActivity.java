/*
 * Logs the user in with a phone number and an SMS verification code. The get-code button checks
 * the number and runs GetVerifiTask, which saves the server's session id in shared preferences
 * and, on success, starts a one-second Timer countdown that updates the button through UIHandler.
 * The login button reads that saved session id and runs RegisterTask. A successful login stores
 * the login flag and phone, opens MainActivity, and fetches the user info on a worker thread that
 * ends in onGetResult, which closes this screen. While the screen exists, MyReceiver fills the
 * code field from SMS sent by listed numbers, and MyTextWatcher keeps the login button enabled
 * only for plausible input.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.Constants;
import android.jiuliudaijia.R;
import android.jiuliudaijia.dao.GetUserInfoCallback;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, GetUserInfoCallback{

	private EditText etTel, etVer;
	private Button btnGetVer, btnLogin;
	/**
	 * A new Timer is created for each successful code request and is cancelled when the countdown
	 * ends.
	 */
	private Timer timer;
	private MyReceiver receiver;
	/**
	 * Handler message kinds: msg_countdown is a countdown tick, msg_countdown_end ends the
	 * countdown, and msg_sms_code fills in a code read from an SMS.
	 */
	private final int msg_countdown = 0x1;
	private final int msg_countdown_end = 0x2;
	private final int msg_sms_code = 0x3;
	/**
	 * This is the system broadcast action for incoming SMS that MyReceiver is registered for.
	 */
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("***LoginActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		addListener();
	}

	private void init() {
		initTitle("登录", "返回", null, this);
		btnGetVer = (Button) findViewById(R.id.btn_login_getcap);
		btnLogin = (Button) findViewById(R.id.btn_login_login);
		etTel = (EditText) findViewById(R.id.et_login_tel);
		etVer = (EditText) findViewById(R.id.et_login_verification_code);
	}

	private void addListener(){
		btnGetVer.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		etTel.addTextChangedListener(new MyTextWatcher());
		etVer.addTextChangedListener(new MyTextWatcher());
	}

	/**
	 * 检查 输入的手机号是否合法
	 * @param phone
	 * @return 判定结果
	 */
	private boolean isQualified(String phone) {
		boolean res = true;
		if(!isPhone(phone)){
			showToast("手机号不对");
			res = false;
		}
		return res;
	}

	@Override
	public void	onClick(View v){
		String tel = etTel.getText().toString();
		String ver = etVer.getText().toString();
		switch (v.getId()) {
		case R.id.btn_include_title_left:
			finish();
			break;
		case R.id.btn_login_getcap:
			// An invalid number gets a toast inside isQualified, and no request is sent.
			if (isQualified(tel)) {
				GetVerifiTask task = new GetVerifiTask(tel, getAgentId());
				task.execute();
			}
			break;
		case R.id.btn_login_login: // 登陆
			// If no code was ever requested, the literal string "null" is sent as the session id.
			String sessionId = getStringFromShared("captcha_sessionid", "null");
			RegisterTask rt = new RegisterTask(tel, ver, getAgentId(), sessionId);
			rt.execute();
			break;
		}
	}

	/**
	 * 获取验证码的异步方法
	 */
	class GetVerifiTask extends AsyncTask<String, Integer, String> {
		ProgressDialog proDialog;
		String tel;
		String agentId;

		/**
		 * The phone and agent id are captured here and execute() is called with no arguments, so
		 * doInBackground ignores its params.
		 */
		GetVerifiTask(String tel, String agentId) {
			this.tel = tel;
			this.agentId = agentId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(LoginActivity.this);
			proDialog.setMessage("验证码获取中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				HttpData httpData = new HttpData(LoginActivity.this);
				String res = httpData.getCaptcha(tel, agentId);
				JSONObject jsonObject = new JSONObject(res);
				String sessionID = jsonObject.getString("sessionID");
				// The session id is saved before the result is read, so even a "0" reply replaces
				// the stored id. A reply without "sessionID" makes getString throw, which leaves
				// result null and shows the error toast.
				writeObjectToShared("captcha_sessionid", sessionID);
				result = jsonObject.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// Null means an exception, "0" a refused request, and "1" starts the countdown. Any
			// other value only dismisses the dialog.
			if(null == result){
				showToast("获取错误!");
			}else if(result.equals("0")){
				showToast("获取失败!");
			}else if(result.equals("1")){
				showToast("验证码下发中...");
				btnGetVer.setEnabled(false);
				timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					// The first tick comes after 1 s and shows 60. count is decremented after each
					// send, so 60 down to 0 are shown. After 0 it becomes -1 and msg_countdown_end
					// re-enables the button about 61 s after the start.
					int count = 60;
					public void run() {
						Message msg = UIHandler.obtainMessage(msg_countdown, count--,0);
						UIHandler.sendMessage(msg);
						if(count == -1){
							UIHandler.sendEmptyMessage(msg_countdown_end);
						}
					};
				};
				// The task runs on the Timer's own thread after a 1000 ms delay and then every
				// 1000 ms, which is why it updates views only through UIHandler.
				timer.schedule(timerTask, 1000, 1000);
			}
		}
	}
	
	/**
	 * This Handler is created while the activity is being constructed, so it is bound to that
	 * thread's looper and handleMessage can touch the views.
	 */
	Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_countdown:
				String text = msg.arg1+"秒后重新发送验证码";
				btnGetVer.setText(text);
				break;
			case msg_countdown_end:
				btnGetVer.setEnabled(true);
				timer.cancel();
				btnGetVer.setText(R.string.register_getVerifyNo);
				break;
			case msg_sms_code:
				// Setting the text triggers MyTextWatcher, so an auto-filled code can enable the
				// login button straight away.
				etVer.setText((String)msg.obj);
				break;
			}
		}
	};
	
	/**
	 * 注册或登录的异步方法
	 */
	class RegisterTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog proDialog;
		String tel, ver, agentId, sessionId;

		RegisterTask(String tel, String ver, String agentId, String sessionId) {
			this.tel = tel;
			this.ver = ver;
			this.agentId = agentId;
			this.sessionId = sessionId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(LoginActivity.this);
			proDialog.setMessage("正在登陆...");
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = null;
			try {
				HttpData httpData = new HttpData(LoginActivity.this);
				result = httpData.login(tel, ver, agentId, sessionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			Log.d("debug -->>", "登陆方法返回值 == " + result);
			// Null means the call threw. Any code other than resultOk is shown using its text from
			// HttpResult.resultMsgCn.
			if(null == result){
				showToast("登陆失败");
			}else if(result == HttpResult.resultOk){
				doSmWhenLoginOk();
			}else{
				final String text = HttpResult.resultMsgCn.get(result);
				showToast(text);
			}
		}
	}
	
	/**
	 * 登录成功时,更新SharedPreferences,并启动其他界面
	 */
	private void doSmWhenLoginOk(){
		String tel = etTel.getText().toString();
		writeObjectToShared("is_login", true);
		// The phone stored as "userTel" is read back by the user-info fetch below and by other
		// screens such as the invite screen.
		writeObjectToShared("userTel", tel);
		// MainActivity starts at once. The user info fetch runs on a separate thread, and its end
		// calls onGetResult, which finishes this screen; a failed fetch passes null.
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		new Thread(){
			@Override
			public void run(){
				super.run();
				HttpData httpData = new HttpData(LoginActivity.this);
				String tel = getStringFromShared("userTel", "null");
				UserInfo info = null;
				try {
					info = httpData.getUserInfo(tel, getAgentId());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This runs on the worker thread, so onGetResult does its preference write and
				// finish from there.
				LoginActivity.this.onGetResult(info);
			}
		}.start();
	}
	
	class MyTextWatcher implements TextWatcher {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			String tel = etTel.getText().toString();
			String ver = etVer.getText().toString();
			// Login is enabled only when the phone passes isPhone and the code has at least 4
			// characters: "123" keeps it disabled and "1234" enables it.
			if (!isPhone(tel) || ver==null || ver.length()<4) {
				btnLogin.setEnabled(false);
			} else {
				btnLogin.setEnabled(true);
			}
		}
	}

	@Override
	protected void onStart() {
		// Listens for incoming SMS while the screen exists so a received code can fill the field.
		// The receiver is registered once and unregistered in onDestroy.
		if (receiver == null) {
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(SMS_RECEIVED_ACTION);
			registerReceiver(receiver, filter);
		}
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		if(receiver != null){
			// Unregistering only when a receiver exists pairs with the single registration in
			// onStart.
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
				// 短信
				// 1.获得短信内容
				SmsMessage[] messages = getMessagesFromIntent(intent);
				for (SmsMessage curMessage : messages) {
					// 2.获取短信发送方的电话号码
					String excuteNumber = curMessage.getOriginatingAddress();
					// 3.发送方号码属于指定号码时才提取验证码
					if (isBelongOur(excuteNumber)) {
						// 4.取得短信的正文，只提取4位数的验证码
						String code = curMessage.getDisplayMessageBody().replace("本次验证码：", "");
						// Removing the prefix and keeping at most 4 characters turns a body such
						// as "本次验证码：1234…" into "1234". A shorter or non-numeric remainder fails
						// the match below, and the field is left untouched.
						code = code.substring(0, Math.min(4, code.length()));
						//java Pattern测试所输入的字符串是否符合正则的规则
						Pattern p=Pattern.compile("[0-9]{4}");
						//java Matcher调用Pattern的校验功能
						Matcher m=p.matcher(code);
						
						//matches()要求整个字符串满足正则的规则，为false时不能传入数据到验证码输入框
						if(m.matches()){
							
							
							// The code goes to UIHandler as msg_sms_code, which writes it into
							// etVer.
							Message msg = UIHandler.obtainMessage();
							msg.what = msg_sms_code;
							msg.obj = code;
							UIHandler.sendMessage(msg);
							// 5.匹配验证码成功则将内容显示到验证码输入框
						}
					}
				}
			}
		}
		
		/**
		 * 检查指定的号码是否是短信来源源
		 * 
		 * @param num
		 *            短信拨出方的号码
		 * @return true该短信有效；false该短信无效
		 */
		public boolean isBelongOur(String num) {
			// Each entry in Constants.MSG_NUMBERS is compared with exact string equality, so a
			// sender address written differently from the listed entry is not accepted.
			boolean res = false;
			for(int i=0;i<Constants.MSG_NUMBERS.length; i++){
				if(num.equals(Constants.MSG_NUMBERS[i])){
					res = true;
					break;
				}
			}
			return res;
		}

		/**
		 * 获取短信内容
		 * 
		 * @param intent
		 * @return SmsMessage 短信对象
		 */
		public final SmsMessage[] getMessagesFromIntent(Intent intent) {
			// The "pdus" extra holds one raw byte array per message part. Each part becomes its
			// own SmsMessage, and onReceive checks every part separately.
			Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
			byte[][] pduObjs = new byte[messages.length][];

			for (int i = 0; i < messages.length; i++) {
				pduObjs[i] = (byte[]) messages[i];
			}

			byte[][] pdus = new byte[pduObjs.length][];
			int pduCount = pdus.length;

			SmsMessage[] msgs = new SmsMessage[pduCount];
			for (int i = 0; i < pduCount; i++) {
				pdus[i] = pduObjs[i];
				msgs[i] = SmsMessage.createFromPdu(pdus[i]);
			}
			return msgs;
		}
	}

	@Override
	public void onGetResult(UserInfo userInfo) {
		// A failed fetch passes null and leaves the stored name as it was. A user with no name is
		// stored as an empty string.
		if(userInfo != null){
			writeObjectToShared("name", userInfo.getName() == null ? "" : userInfo.getName());
		}
		// The login screen closes once the fetch ends, whether it succeeded or not.
		finish();
	}
}
