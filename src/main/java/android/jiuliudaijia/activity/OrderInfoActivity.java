/*
 * Shows one order's details: takes the OrderDetail passed in the "orderInfo" extra, queries the
 * server by its order ID in QueryTask, and rebuilds a list of label and value rows from the
 * answer. The cancel text and the right title button both dial the service phone, and the left
 * title button closes the screen.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.OrderDetail;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 订单详情
 * 
 */
public class OrderInfoActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout layParent;
	TextView tvCancle;

	/**
	 * Positions must match parseValue's indexes. Row 5 is the driver phone, which dynamicInitUI
	 * makes tappable.
	 */
	private String[] keys = {"单号","开始地址","代驾时间","所需司机","司机姓名","司机电话"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("***OrderInfoActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderinfo);
		init();
	}
	
	/**
	 * 初始化各控件
	 */
	private void init(){
		initTitle("详情", "返回", "客服", this);
		layParent = (LinearLayout)findViewById(R.id.linear_activity_orderinfo_parent);
		tvCancle = (TextView)findViewById(R.id.tv_activity_orderinfo_cancle);
		tvCancle.setVisibility(View.GONE);
		tvCancle.setOnClickListener(this);
		
		getValueFromIntent();
	}
	
	/**
	 * 从意图中获取值
	 */
	private void getValueFromIntent(){
		OrderDetail oi = (OrderDetail) getIntent().getSerializableExtra("orderInfo");
		QueryTask t = new QueryTask();
		// The query runs in the background, and the rows are built only when it returns.
		t.execute(oi.getOrderID());
	}
	
	/**
	 * 动态初始化UI
	 * @param mKeys key值
	 * @param mValues value值,和key值一一对应
	 */
	private void dynamicInitUI(String[] mKeys,String[] mValues){
		// Cleared first, so rendering again replaces the rows instead of adding to them.
		layParent.removeAllViews();
		for (int i = 0; i < mKeys.length; i++) {
			View item = LayoutInflater.from(this).inflate(R.layout.line_style2, null);
			TextView tvKey = (TextView)item.findViewById(R.id.tv_line_style2_key);
			TextView tvValue = (TextView)item.findViewById(R.id.tv_line_style2_value);
			tvKey.setText(mKeys[i]);
			tvValue.setText(mValues[i]);
			// Index 5 is the driver-phone row. Tapping it dials whatever text the row shows.
			if(i == 5){
				//拨打司机电话
				Drawable drawable = getResources().getDrawable(R.drawable.driver_popup);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tvValue.setCompoundDrawables(null, null, drawable, null);
				tvValue.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						takePhone(((TextView)v).getText().toString());
					}
				});
			}
			layParent.addView(item);
		}
	}
	
	/**
	 * 解析得到的OrderDetail的内容
	 * @param oi OrderDetail
	 * @return 返回key值对应的value
	 */
	private String[] parseValue(OrderDetail oi){
		// Six empty strings by default, so a failed query still shows every label with a blank
		// value.
		String[] result = {"","","","","",""};
		if (oi != null) {
			result[0] = formatString(oi.getOrderID());
			result[1] = formatString(oi.getStartAddress());
			result[2] = formatString(oi.getDaijiaTime());
			result[3] = formatString(oi.getDriverNum());
			try {
				// Only the name's first character is kept, followed by "师傅". An empty name throws
				// IndexOutOfBoundsException and leaves the row blank.
				result[4] = formatString(oi.getDriverName().substring(0, 1)+"师傅");
			} catch (IndexOutOfBoundsException e) {
			}
			result[5] = formatString(oi.getDriverTel());
		}
		// The cancel text becomes visible after any query result, including a null one.
		tvCancle.setVisibility(View.VISIBLE);
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_activity_orderinfo_cancle:
		case R.id.btn_include_title_right:
			// Dashes are stripped from the service number before it is dialed.
			takePhone(getResources().getString(R.string.service_phone).replace("-", ""));
			break;
		case R.id.btn_include_title_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 查询订单详情(单号)
	 *
	 */
	class QueryTask extends AsyncTask<String, Integer, OrderDetail>{

		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable by the user.
			dialog = ProgressDialog.show(OrderInfoActivity.this, "", "处理中...", true, true);
			super.onPreExecute();
		}

		@Override
		protected OrderDetail doInBackground(String... params) {
			try {
				HttpData hd = new HttpData(OrderInfoActivity.this);
				OrderDetail oi = hd.getOrderDetail(params[0],getAgentId());
				return oi;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure returns null, which shows blank rows and a failure toast.
			return null;
		}
		
		@Override
		protected void onPostExecute(OrderDetail result) {
			super.onPostExecute(result);
			dialog.dismiss();
			dynamicInitUI(keys, parseValue(result));
			if (result == null) {
				OrderInfoActivity.this.showToast("获取订单信息失败");
			}
		}
		
	}
	
}
