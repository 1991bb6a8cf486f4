/*
 * Shows one driver's details, passed in the launching Intent under "dInfo", with a paged list of
 * that driver's comments and buttons to book the driver or call customer service. onCreate builds
 * the views and reads the Intent before starting the first comment fetch, so dInfo is set before
 * any task runs. GetCommentTask appends each fetched page to listCommnet behind the shared adapter
 * and toggles the footer loading view, while SubmitOrderTask posts a booking built by
 * reservationOrder. The driver photo comes from AsyncBitmapLoader; imageLoad and a delayed handler
 * message share the loadAlread flag to decide whether the failure image is shown.
 */
package android.jiuliudaijia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.adapter.CommentAdapter;
import android.jiuliudaijia.model.AddressInfo;
import android.jiuliudaijia.model.Comment;
import android.jiuliudaijia.model.DriverLocationInfo;
import android.jiuliudaijia.model.OrderInfo;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.HttpData;
import android.jiuliudaijia.utils.AsyncBitmapLoader;
import android.jiuliudaijia.utils.MyLog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tencent.mm.sdk.platformtools.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机详情类 Activity
 */
public class DriverDetailActivity extends BaseActivity implements
		View.OnClickListener, AsyncBitmapLoader.ImageCallBack {

	private TextView tvName, tvStatus, tvRating, tvPhoNum, tvDJCount,
			tvDJExper, tvLoad;
	private RatingBar ratingBar;
	private ListView lvComment;
	private ImageView imgPic;
	private Button btnCsh, btnResver;
	private View loadingView;

	private CommentAdapter adapter;
	private List<Comment> listCommnet;
	/**
	 * Comment page number, starting at 1; it is incremented before a "load more" request and
	 * decremented again when that fetch fails, so a retry asks for the same page.
	 */
	private int page = 1;
	private boolean isDaijiaing = false;

	private DriverLocationInfo dInfo;
	private LinearLayout layPro;

	final int needResendCallDriver = 1100;
	int count = 0;
	/**
	 * Set once the photo is shown, either from the loader's immediate return in getValueFromIntent
	 * or from imageLoad; UIHandler reads it when the 20-second timeout fires.
	 */
	boolean loadAlread = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("***DriverDetailActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_detail);
		init();
		addListener();
		// Runs after init, which reads dInfo from the Intent; calling it earlier would dereference
		// a null dInfo.
		new GetCommentTask(dInfo.getDriverTel(), page).execute();
	}

	private void init() {
		initTitle("司机详情", "返回", null, this);

		tvName = (TextView) findViewById(R.id.tv_driver_detail_name);
		tvStatus = (TextView) findViewById(R.id.tv_driver_detail_status);
		tvRating = (TextView) findViewById(R.id.tv_driver_detail_ratingnum);
		tvPhoNum = (TextView) findViewById(R.id.tv_driver_detail_phonum);
		tvDJCount = (TextView) findViewById(R.id.tv_driver_detail_djcount);
		tvDJExper = (TextView) findViewById(R.id.tv_driver_detail_djexper);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_driver_detail);
		lvComment = (ListView) findViewById(R.id.listview_driver_detail);
		imgPic = (ImageView) findViewById(R.id.img_driver_detail_pic);
		btnCsh = (Button) findViewById(R.id.btn_driver_detail_csh);
		btnResver = (Button) findViewById(R.id.btn_driver_detail_resver);

		loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		tvLoad = (TextView) loadingView.findViewById(R.id.tv_loading);
		layPro = (LinearLayout) loadingView
				.findViewById(R.id.linear_loading_pro);
		// Added before setAdapter, which older Android versions require for a footer view to
		// appear.
		lvComment.addFooterView(loadingView);

		listCommnet = new ArrayList<>();
		adapter = new CommentAdapter(this, listCommnet);
		lvComment.setAdapter(adapter);

		// Called last because it writes into the views looked up above.
		getValueFromIntent();
	}

	/*
	 * 设置监听
	 */
	private void addListener() {
		tvLoad.setOnClickListener(this);
		btnCsh.setOnClickListener(this);
	}

	/*
	 * 设置详情页显示
	 */
	private void getValueFromIntent() {
		dInfo = (DriverLocationInfo) getIntent().getSerializableExtra("dInfo");
		tvName.setText(dInfo.getDriverName());
		String status = formatStatus(dInfo.getDriverStatus());// 状态
		tvStatus.setText(status);
		// A busy driver opened without the "isCall" extra gets a disabled, pressed-looking booking
		// button; opened with it, the same button dials the driver; any other status routes the
		// button to onClick, which asks for confirmation before booking.
		if (status.equals("服务中") && !getIntent().getBooleanExtra("isCall", false)) {
			tvStatus.setTextColor(getResources().getColor(R.color.m_red));
			btnResver.setEnabled(false);
			btnResver.setPressed(true);
		} else if (status.equals("服务中")) {
			// 从呼叫司机进入，点击拨打司机电话
			btnResver.setBackgroundResource(R.drawable.selector_btn_cdriver);
			btnResver.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					takePhone(dInfo.getDriverTel());
				}
			});
		} else {
			// 设置预约
			btnResver.setOnClickListener(this);
		}

		tvPhoNum.setText("距离:" + dInfo.getDistance());// 距离
		tvDJCount.setText("代驾:" + dInfo.getDaijiaCount() + "次");
		tvDJExper.setText("驾龄:" + dInfo.getDrivingexper());
		// The level string is parsed as an integer and halved for the bar, so "7" gives 3.5 stars;
		// a non-numeric level makes Integer.parseInt throw here.
		float rating = Integer.parseInt(dInfo.getDriverLevel()) / 2f;
		ratingBar.setRating(rating);

		String imgUrl = dInfo.getDriverPhotoUrl();
		String baseUrl = "http://" + getIP() + ":" + getPort() + imgUrl;
		Bitmap bm = AsyncBitmapLoader.getInstance().getBitmap(this, imgPic,
				baseUrl, R.drawable.ic_loading, this);
		// A non-null return means the bitmap was available at once and is shown now; otherwise the
		// loader reports later through imageLoad, and a timeout message is queued as a fallback.
		if (bm != null) {
			Drawable drawable = new BitmapDrawable(bm);
			imgPic.setBackgroundDrawable(drawable);
			loadAlread = true;
		} else {
			// 20秒后仍未加载成功则显示加载失败图片
			Message msg = UIHandler.obtainMessage();
			msg.what = msg_photo_timeout;
			UIHandler.sendMessageDelayed(msg, 20000);
		}
	}

	/*
	 * 辅助方法,格式化司机状态,已确认或代驾中则显示服务中,其他则原样显示
	 */
	private String formatStatus(String status) {
		// The constants are the receivers of equals, so a null status falls through and is
		// returned unchanged.
		if (DriverLocationInfo.statusOrdered.equals(status)
				|| DriverLocationInfo.statusUsed.equals(status)) {
			return "服务中";
		}
		return status;
	}

	/*
	 * 预约司机
	 */
	private void reservationOrder() {
		// 初始化 orderInfo,并取得当前起始位置信息(包括经度纬度),不设置目的地
		OrderInfo orderInfo = new OrderInfo();
		AddressInfo startPlace = new AddressInfo();
		// currentPoint stores coordinates in microdegrees, so dividing by 1E6 converts them, for
		// example 39904200 becomes 39.9042; a null static currentPoint would throw here.
		startPlace.setLatitude(DriverMapPickActivity.currentPoint
				.getLatitudeE6() / 1E6);// 设置纬度
		startPlace.setLongitude(DriverMapPickActivity.currentPoint
				.getLongitudeE6() / 1E6);// 设置经度
		orderInfo.setStartPlaceAddressInfo(startPlace);
		if (DriverMapPickActivity.currentPlaceAddress != null) {
			orderInfo.setBeginPlace(DriverMapPickActivity.currentPlaceAddress);
		} else {
			orderInfo.setBeginPlace("未知位置");
		}

		// 区分不同情况，获取--乘客姓名--、--联系手机号码--
		// 获取用户的账号信息：userTel和userName
		// 1.未获取到本地手机号码,判断是否登陆后进行操作(未登陆则跳转到登陆页面)
		// 2.获取到本地手机号码,且与会员号码相同,设置乘客姓名为会员姓名(没填写则为未登记客户)
		// 3.获取到本地手机号码,且与会员号码不同,设置乘客姓名为未登记客户.
		String userTel = getStringFromShared("userTel", "");// --联系手机号码--
		String userName = getStringFromShared("name", "");// --乘客姓名--
		MyLog.d("userTel == " + userTel + ", userNmae == " + userName);
		// An empty device number falls back to the logged-in member's stored phone and name; a
		// user who is not logged in is sent to LoginActivity and no order is submitted.
		if (getLocNumber().equals("")) {// 情况1
			if (!getBooleanFromShared("is_login", false)) {// 检查是否登陆
				Intent intent = new Intent(DriverDetailActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else {
				orderInfo.setContactTel(userTel);
				UserInfo userInfo = new UserInfo();
				userInfo.setUserTel(userTel);
				if ("".equals(userName)) {
					userName = "未登记客户";
				}
				userInfo.setName(userName);
				orderInfo.setUserInfo(userInfo);
				// 调用AsyncTask,向服务器发送预约请求,返回结果到主线程
				new SubmitOrderTask(orderInfo, dInfo.getDriverBh()).execute();
			}
		} else {// 获取到本地手机号码（情况2,3）
			UserInfo userInfo = new UserInfo();// --乘客姓名--
			// In cases 2 and 3 the device number is the contact number either way; only the
			// passenger name depends on whether it matches the stored member number.
			orderInfo.setContactTel(getLocNumber());// 默认--联系手机号码--为本地号码
			if (userTel.equals(getLocNumber())) {// 情况2
				if ("".equals(userName)) {
					userName = "未登记客户";
					MyLog.d("获取到本地号码，且本地号码与会员号码相同。");
				}
				userInfo.setName(userName);
			} else {// 情况3
				userInfo.setName("未登记客户");
				MyLog.d("获取到本地号码，但号码不相同。");
			}
			orderInfo.setContactTel(getLocNumber());// 设置--联系手机号码--为本地号码
			orderInfo.setUserInfo(userInfo);
			// 调用AsyncTask,向服务器发送预约请求,返回结果到主线程
			new SubmitOrderTask(orderInfo, dInfo.getDriverBh()).execute();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 返回
		case R.id.btn_include_title_left:
			finish();
			break;
		// 加载更多数据
		case R.id.tv_loading:
			// Pre-increments page so the next page is requested; GetCommentTask undoes this on
			// failure.
			new GetCommentTask(dInfo.getDriverBh(), ++page).execute();
			break;
		// 联系客服
		case R.id.btn_driver_detail_csh:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定呼叫客服?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					takePhone(R.string.service_phone);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			break;
		// 预约司机(reservation Driver)
		case R.id.btn_driver_detail_resver:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("确定预约该司机?");
			builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The booking request only starts after the user confirms this dialog.
					reservationOrder();
				}
			});
			builder1.setNegativeButton("取消", null);
			builder1.show();
			break;
		default:
			showToast("undefined...");
			break;
		}
	}

	/* -------------------下单部分--------------------- */
	/**
	 * 下单过程是一个AsyncTask,向服务器提交预约订单<br />
	 * 返回服务器结果:"1"为预约成功,"0"为预约失败,null为发生异常<br />
	 */
	class SubmitOrderTask extends AsyncTask<Object, Integer, String> {
		OrderInfo orderInfo;
		ProgressDialog dialog;
		String driverBh;

		SubmitOrderTask(OrderInfo orderInfo, String driverBh) {
			this.orderInfo = orderInfo;
			this.driverBh = driverBh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(DriverDetailActivity.this);
			dialog.setMessage("预约该司机...");
			dialog.show();
		}

		@Override
		protected String doInBackground(Object... params) {
			HttpData httpData = new HttpData(DriverDetailActivity.this);
			try {
				AddressInfo ai = orderInfo.getStartPlaceAddressInfo();
				// Without a start location, lon "0", an empty lat and accuracy "1000" are sent.
				String lon = "0", lat = "", accuracy = "1000";
				if (ai != null) {
					lon = String.valueOf(ai.getLongitude());
					lat = String.valueOf(ai.getLatitude());
					accuracy = String.valueOf(ai.getAccuracy());
				}
				// 上传参数名与对应的值
				String[] from = new String[] { "clientTel", "clientID",
						"startAddress", "endAddress", "yuYueTime",
						"driverCount", "contactName", "contactTel", "agentID",
						"lon", "lat", "accuracy", "driverBh" };
				String[] to = new String[] { orderInfo.getContactTel(), "",
						orderInfo.getBeginPlace(), "", "0", "1",
						orderInfo.getUserInfo().getName(),
						orderInfo.getContactTel(), getAgentId(), lon, lat,
						accuracy, driverBh };

				String json = httpData.submitOrder(from, to);
				// Only the "result" field of the JSON reply is returned; network, JSON and
				// null-pointer failures are printed and end in a null result.
				return new JSONObject(json).getString("result");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A result other than null, "0" or "1" closes the dialog without any message.
			if (result == null) {
				showToast("下单时发生异常!");
			} else if ("0".equals(result)) {
				showToast("预约失败!");
			} else if ("1".equals(result)) {
				showToast("恭喜,预约成功!");
				// Success disables the booking button and broadcasts a refresh action for any
				// listening list screen.
				btnResver.setEnabled(false);
				sendAction("android.intent.action.REFRESH_LIST");

				// 未保存会员号码时,暂存本地号码
				if ("null".equals(getStringFromShared("userTel", "null"))) {
					writeObjectToShared("temp_usertel", getLocNumber());
				}
			}
		}
	}

	/*
	 * 获取评论 异步任务
	 */
	class GetCommentTask extends AsyncTask<Integer, Integer, List<Comment>> {
		int mPage = 0;
		String mDriverTel;

		GetCommentTask(String driverTel, int page) {
			this.mPage = page;
			this.mDriverTel = driverTel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress spinner and hides the clickable text while a page loads.
			layPro.setVisibility(View.VISIBLE);
			tvLoad.setVisibility(View.GONE);
		}

		@Override
		protected List<Comment> doInBackground(Integer... params) {
			List<Comment> comment = null;
			try {
				HttpData hd = new HttpData(getApplicationContext());
				// Requests by the activity's current dInfo and page fields rather than the values
				// given to the constructor; any exception yields null.
				comment = hd.getComment(dInfo.getDriverBh(), page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return comment;
		}

		@Override
		protected void onPostExecute(List<Comment> result) {
			super.onPostExecute(result);
			if (result != null) {
				// 当获得的评论没有10条时,说明没有更多评论
				if (result.size() < 10) {
					showToast("评论加载完毕");
					lvComment.removeFooterView(loadingView);
				} else {
					tvLoad.setVisibility(View.VISIBLE);
					layPro.setVisibility(View.GONE);
				}

				// Results are appended rather than replacing the list, so pages accumulate in
				// fetch order.
				for (int i = 0; i < result.size(); i++) {
					listCommnet.add(result.get(i));
				}
				adapter.notifyDataSetChanged();
			} else {
				// A failed fetch: "load more" stays, so the user can try again.
				showToast("评论获取失败");
				page -= 1;
				tvLoad.setVisibility(View.VISIBLE);
				layPro.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void imageLoad(ImageView imageView, Bitmap bm) {
		// The failure image is set first so it stays when bm is null.
		imageView.setBackgroundResource(R.drawable.ic_laodfail);// 默认显示加载失败图片
		if (bm != null) {
			Drawable drawable = new BitmapDrawable(bm);
			imageView.setBackgroundDrawable(drawable);
			// Marks the load as done so the delayed msg_photo_timeout will not overwrite the photo.
			loadAlread = true;
		}
	}

	final int msg_photo_timeout = 1;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views.
	 */
	Handler UIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Arrives 20 seconds after getValueFromIntent when the photo was not returned at once;
			// it changes the image only if neither path has set loadAlread.
			case msg_photo_timeout:
				// 如果此时仍然没有加载成功,则设置加载失败.
				if (!loadAlread)
					imgPic.setBackgroundResource(R.drawable.ic_laodfail);
			default:
				break;
			}
		}
	};
}
