/*
 * Collects a booking for a driving service (start address, a delay picked from a fixed list, a
 * driver count and a contact phone) and posts it to the server in a background task. The start
 * field is filled from the map screen's current address when the screen is created, from location
 * broadcasts while isUpAddr is true, or from a place picked in SearchPlaceActivity, which also
 * keeps that place's coordinates in startPlace. The order button runs isOK() and then send(),
 * which builds an OrderInfo for SubmitOrderTask. After a successful order by a logged-in user, a
 * count broadcast comes back to this activity's receiver, which starts GetCountTask to refresh the
 * reserved-order badge.
 */
package android.jiuliudaijia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.AddressInfo;
import android.jiuliudaijia.model.OrderInfo;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineOrderActivity extends BaseActivity implements View.OnClickListener{

	private  TextView order_button;
	private  EditText etStart;
	private  TextView time_textView;
	private  EditText phone_editText;
	private  ImageView pick_imageView;

	
	private TextView tvCount;
	private Button btnAdd,btnMinu;
	
	private  AddressInfo startPlace = null;
	
	private StrAddrReceiver receiver;//广播接收者
	
	/**
	 * Created in the constructor. A msgUpdateStartPlace message copies startPlace's name into the
	 * start field and does nothing while startPlace is null.
	 */
	final Handler handler;
	final private int msgUpdateStartPlace = 1007;
	final private int requestCodePick = 1003;
	
	/**
	 * True lets location broadcasts overwrite the start field. A successful pick sets it false so
	 * the picked place is kept, and onPause or any other activity result sets it back to true.
	 */
	private boolean isUpAddr = true;
	
	/**
	 * Parallel to values: the label at index i is sent as values[i], the delay in minutes. For
	 * example, "半小时后" at index 1 is sent as "30".
	 */
	private final String[] times = new String[]{"现在","半小时后","一小时后","两小时后","三小时后","四小时后","五小时后"};
	private final String[] values = new String[]{"0","30","60","120","180","240","300"};
	
	public OnlineOrderActivity() {
		super();
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case msgUpdateStartPlace:
					if (startPlace != null) {
						etStart.setText(startPlace.getName());
					}
					break;
				}
			}
			
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("***OnlineOrderActivity***onCreate:", "in");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_order);
		init();
		initData();
		addListener();
	}
	
	private void init(){
		order_button = (TextView)findViewById(R.id.order_button);
		etStart = (EditText)findViewById(R.id.et_startPlace_editText);
		tvCount = (TextView)findViewById(R.id.tv_online_order_count);
		
		phone_editText = (EditText)findViewById(R.id.phone_editText);
		time_textView = (TextView)findViewById(R.id.time_textView);
		pick_imageView = (ImageView)findViewById(R.id.pick_imageView);
		
		btnMinu = (Button)findViewById(R.id.btn_online_order_minu);
		btnAdd = (Button)findViewById(R.id.btn_online_order_add);
		
	}
	private void addListener(){
		order_button.setOnClickListener(this);
		time_textView.setOnClickListener(this);
		pick_imageView.setOnClickListener(this);


		btnMinu.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
	}

	
	private void initData(){
		// startPlace stays null here, so send() uses the map's current point for the coordinates
		// unless a place is picked later.
		etStart.setText(DriverMapPickActivity.currentPlaceAddress);
		time_textView.setText(times[0]);
		// The phone is prefilled only for logged-in users; guests type it.
		if (getBooleanFromShared("is_login",false)) {
			phone_editText.setText(getStringFromShared("userTel",""));
		}
	}

	private void showOk(){
		// Only logged-in users trigger the count refresh. The broadcast reaches this activity's
		// own receiver, which starts GetCountTask.
		if (getBooleanFromShared("is_login",false)) {
			Intent i = new Intent();
			i.setAction("android.zjw.updatecount");
			sendBroadcast(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(OnlineOrderActivity.this);
        	
        builder.setTitle("提示");
        builder.setMessage("恭喜,下单成功!");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
          {
       	    	 public void onClick(DialogInterface dialog, int which) {
       	    		dialog.dismiss();
	     			sendAction("android.intent.action.REFRESH_LIST");
       	    	 }
        });
        
        builder.show();
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A pick is accepted only for requestCodePick with RESULT_OK. A non-null Intent without
		// the extra still sets startPlace to null and leaves isUpAddr unchanged.
		if(requestCodePick == requestCode && resultCode == RESULT_OK){
			if (data != null) {
				startPlace = (AddressInfo) data.getSerializableExtra("MKPoiInfoList");
				if (startPlace != null) {
					isUpAddr = false;
					etStart.setText(startPlace.getName());
				}
			}
		} else{
			// A cancelled pick or any other request re-enables location updates of the start
			// field.
			isUpAddr = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	@Override 
	protected void onStart() {
		super.onStart();
		// Registered once; onDestroy unregisters it.
		if (receiver == null) {
			receiver = new StrAddrReceiver();
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("android.zjw.mylocation.update");
	    	filter.addAction("android.zjw.updatecount");
	    	registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing re-enables location updates, so a picked place is protected only until the
		// activity next pauses.
		isUpAddr = true;
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    }
	
	
	private void send(){
		String contactTel = this.phone_editText.getText().toString();
		String strTime = this.time_textView.getText().toString();
		// The displayed label is mapped back to its index. If no label matches, index 0 is kept
		// and "0" is sent. For example, "一小时后" gives index 2 and "60".
		int timeIndex = 0;
		for (int i = 0; i < times.length; i++) {
			if (strTime.equals(times[i])) {
				timeIndex = i;
				break;
			}
		}
		strTime = values[timeIndex];
		
		// If parsing fails, the count stays 0. isOK() has already rejected counts below 1, so a
		// valid number is expected here.
		int nTempCount = 0;
		try {
			nTempCount = Integer.parseInt(tvCount.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		OrderInfo oi = new OrderInfo();
		// With no picked place, the coordinates come from the map's current point in microdegrees
		// divided by 1e6. For example, 39915000 becomes 39.915. The address text still comes from
		// the start field.
		if(startPlace == null){
			startPlace = new AddressInfo();
			startPlace.setLatitude(DriverMapPickActivity.currentPoint.getLatitudeE6() / 1e6);
			startPlace.setLongitude(DriverMapPickActivity.currentPoint.getLongitudeE6() / 1e6);
		}
		
		// Guest orders carry clientID "0", an empty name, the typed contact phone as the user's
		// phone and a fixed contact name. Logged-in orders take the stored userTel ("null" if it
		// is absent) and leave the contact name unset.
		if (!getBooleanFromShared("is_login",false)) {
			UserInfo userinfo = new UserInfo();
			userinfo.setClientID("0");
			userinfo.setName("");
			userinfo.setUserTel(contactTel);
			userinfo.setAgentID(this.getAgentId());
			oi.setBeginPlace(etStart.getText().toString());  
			oi.setEndPlace("");  
			oi.setDriveTime(strTime);   
			oi.setDriverCount(nTempCount);
			oi.setUserInfo(userinfo);
			oi.setStartPlaceAddressInfo(startPlace);
			oi.setContactName("未登记客户");  
			oi.setContactTel(contactTel);  
		} else {//已登陆
			String userTel = getStringFromShared("userTel", "null");//从配置文件中读取电话号码
			
			UserInfo userinfo = new UserInfo();
			userinfo.setUserTel(userTel);
			userinfo.setAgentID(this.getAgentId());
			oi.setBeginPlace(etStart.getText().toString());  
			oi.setEndPlace("");  
			oi.setDriveTime(strTime);   
			oi.setDriverCount(nTempCount);   
			oi.setUserInfo(userinfo);
			oi.setStartPlaceAddressInfo(startPlace);
			oi.setContactTel(contactTel);  
		}
		// The task runs asynchronously, so send() returns before the server answers.
		SubmitOrderTask task = new SubmitOrderTask(oi);
		task.execute();
	}
	
    /*
     * 接收外部发来的广播
     */
    class StrAddrReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Location updates only fill the field while isUpAddr holds. A missing address shows a
	    	// placeholder message instead. The field then names the current position, so an earlier
	    	// place's coordinates are dropped and send() takes the current point again.
	    	if(action.equals("android.zjw.mylocation.update") && isUpAddr){
	    		String strAddr = intent.getStringExtra("strAddr");
				if (strAddr==null) {
					strAddr = "系统暂时无法确定您的位置";
				}
	    		etStart.setText(strAddr);
	    		startPlace = null;
	    	} else if(action.equals("android.zjw.updatecount")){
	    		// Count updates are handled whatever isUpAddr is.
	    		GetCountTask task = new GetCountTask();
	    		task.execute();
	    	}
		}
    	
    }
    
    /**
     * The checks run in order and the first failure shows a toast and returns false: network,
     * non-blank address, the driver cap, a minimum of one driver, a non-blank and valid phone,
     * then a non-blank time.
     */
    private boolean isOK(){
		boolean isOk = false;
    	String contactTel = this.phone_editText.getText().toString();
		String strTime = this.time_textView.getText().toString();
		
		int nTempCount = 0;
		
		if (!isNetWorkAvailable(this)) {
			this.showToast("当前无可用网络!");
			return isOk;
		}
		
    	if (this.etStart.getText().toString().trim().equals("")) {
			this.showToast("代驾地址不为空");
			return isOk;
		}
    	
		// An unparsable count stays 0 and then fails the minimum-of-one check.
		try {
			nTempCount = Integer.parseInt(tvCount.getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Logged-in users may book up to 3 drivers. Guests may book 1, and their field is reset to
		// 1 when it is over the cap.
		if (getBooleanFromShared("is_login", false)) {
			if (nTempCount > 3) {
				this.showToast("司机数超过3,请选择电话下单");
				return isOk;
			}
		} else {
			if (nTempCount > 1) {
				this.showToast("未登录用户,最多只能选择1个司机");
				tvCount.setText("1");
				return isOk;
			}
		}
		
		if (nTempCount < 1) {
			showToast("所需司机数量不能少于1");
    		return isOk;
		}
    	
		if ("".equals(contactTel.trim())) {
			this.showToast("请填写联系电话");
			return isOk;
		}
		if (!isPhone(contactTel)) {
			this.showToast("不是有效的联系电话哦");
			return isOk;
		}
		
		if ("".equals(strTime.trim())) {
			this.showToast("请选择代驾时间");
			return isOk;
		}
    	
		isOk = true;
		return isOk;
		
    }
    
    
    
    /**
     * Holds the OrderInfo built by send(). It shows a progress dialog, posts the order and hands
     * the server's "result" string, or null on failure, to onPostExecute.
     */
    class SubmitOrderTask extends AsyncTask<Object, Integer, String>{

    	ProgressDialog dialog;
    	
    	OrderInfo orderInfo;
    	
    	SubmitOrderTask(OrderInfo orderInfo){
    		this.orderInfo = orderInfo;
    	}
    	
		
		@Override
		protected void onPreExecute() {
			// 此处触发ProgressDialog
			dialog = new ProgressDialog(OnlineOrderActivity.this);
    		dialog.setMessage("正在下单...");
    		dialog.show();
    		
    		super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// 触发网络连接下单
			HttpData hd = new HttpData(OnlineOrderActivity.this);
			try {
				// These defaults apply only when no AddressInfo is attached. send() always
				// attaches a non-null one.
				String lon = "0";
				String lat = "";
				String accuracy="1000";
				AddressInfo ai = orderInfo.getStartPlaceAddressInfo();
				if (ai != null) {
					lon = String.valueOf(ai.getLongitude());
					lat = String.valueOf(ai.getLatitude());
					accuracy = String.valueOf(ai.getAccuracy());
				}
				// Keys and values are paired by position. clientID is always sent empty, and
				// agentID is read again from getAgentId() rather than from the UserInfo.
				String[] key = new String[] { "clientTel", "clientID", "startAddress",
						"endAddress", "yuYueTime", "driverCount", "contactName","contactTel","agentID",
						"lon","lat","accuracy"};
				String[] value = new String[]{orderInfo.getUserInfo().getUserTel(),"" , orderInfo.getBeginPlace(), orderInfo.getEndPlace(), orderInfo.getDriveTime(),
						String.valueOf(orderInfo.getDriverCount()),orderInfo.getContactName(),orderInfo.getContactTel(),getAgentId(),lon,lat,accuracy};
				String result = hd.submitOrder(key, value);
				JSONObject json = new JSONObject(result);
				return json.getString("result");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// Every caught failure falls through to null, which onPostExecute reports as an
				// exception toast.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the result is checked, so it closes on every outcome.
			dialog.dismiss();
			
			if (result == null) {
				showToast("下单时发生异常!");
			} else {
				// "0" means the order failed and "1" means it succeeded. Any other value shows
				// nothing.
				if ("0".equals(result)) {
	    			showToast("下单失败,请稍后再试!");
	    		} else if ("1".equals(result)) {
	    			showOk();
	    			
	    			
					// 暂时存储没登录的用户信息
					if ("null".equals(getStringFromShared(
							"userTel", "null"))) {
						writeObjectToShared(
								"temp_usertel",
								orderInfo.getUserInfo().getUserTel());
					}
	    		}
			}
		}
    	
    }
    
    /**
     * Asks the server how many reserved orders the stored userTel has under this agent, and
     * updates the tv_order_count badge.
     */
    class GetCountTask extends AsyncTask<Object, String, String> {

    	
		@Override
		protected String doInBackground(Object... params) {
			// 下载网络预定订单记录
			try {
				HttpData http = new HttpData(getApplicationContext());
				// If no phone is stored, the string "null" is sent.
				String userTel = getStringFromShared("userTel", "null");//从配置文件中读取电话号码
				String result = http.reservedOrderCount(userTel,getAgentId());
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// 更新按钮显示数目
			if(result != null){
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("result").equals("1")) {
						String count = json.getString("count");
						// A nonzero count is cached in shared preferences and shown on the badge,
						// while "0" hides the badge. A result other than "1" leaves the badge
						// unchanged.
						if (!count.equals("0")) {
							writeObjectToShared("count_reservorder", count);
							// 更新按钮显示数目
							TextView tvTemp = (TextView)getWindow().getContainer().findViewById(R.id.tv_order_count);
							tvTemp.setText(count);
							tvTemp.setVisibility(View.VISIBLE);
						}
						else{
							getWindow().getContainer().findViewById(R.id.tv_order_count).setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    	
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_textView:
			AlertDialog.Builder builder = new AlertDialog.Builder(OnlineOrderActivity.this);
        	
			builder.setTitle("时间选择");
        	builder.setItems(times, new DialogInterface.OnClickListener() 
          {
       	    	 public void onClick(DialogInterface dialog, int which) {
       	    		// Only the label is stored; send() maps it back to minutes.
       	    		time_textView.setText(times[which]);
       	    	 }
        });
        
        builder.show();
			break;
		case R.id.pick_imageView:
			Intent send=new Intent(this,SearchPlaceActivity.class);
			// The picked place arrives in onActivityResult under requestCodePick.
			startActivityForResult(send, requestCodePick);
			break;
		case R.id.btn_online_order_minu:
			int nTempCountMinu = Integer.parseInt(tvCount.getText().toString());
			nTempCountMinu = nTempCountMinu - 1;
			// The count never drops below 1. Pressing minus at 1 leaves it at 1.
			if (nTempCountMinu>0) {
				tvCount.setText(""+nTempCountMinu);
			}
			break;
		case R.id.btn_online_order_add:
			int nTempCountAdd = Integer.parseInt(tvCount.getText().toString());
			// The caps match isOK(): a logged-in user at 2 goes to 3 and is stopped at 3 with a
			// toast. A guest is held at 1.
			if (getBooleanFromShared("is_login", false)) {
				if (nTempCountAdd >= 3) {
					this.showToast("需要3位以上司机,请选择电话下单");
					return;
				}
			} else {
				if (nTempCountAdd >= 1) {
					this.showToast("未登录用户,最多只能选择1个司机");
					tvCount.setText("1");
					return;
				}
			}
			
			nTempCountAdd = nTempCountAdd + 1;
			tvCount.setText(""+nTempCountAdd);
			break;
		case R.id.order_button:
			// An order is submitted only after every check in isOK() passes.
			if(isOK()){
				send();
			}
			break;
		}
		
	}
	
}
