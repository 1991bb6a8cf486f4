/*
 * Shows the full detail of one paid order and lets the user evaluate it or call customer service.
 * init takes the PaidInfo passed as "Info", and InitTask fetches that order's details by its ID
 * and the agent ID behind a progress dialog. When the task ends, parseValue turns the reply into
 * ten strings that match keys, and dynamicInitUI adds a key/value row for each pair. The evaluate
 * button is then shown, and the reply's evaluation flag decides whether it is enabled. A return
 * from AssessActivity can disable the button.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.PaidInfo;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 消费订单信息
 */
public class PaidInfoActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout layParent;
	private TextView tvEval;
	
	/**
	 * Row labels in display order. parseValue fills its ten values at the same indexes, and the
	 * last one, the comment, is the row dynamicInitUI skips when empty.
	 */
	private String[] keys = new String[]{"单号","开始地址","结束地址","代驾时间","结束时间","司机数量","司机姓名","代驾公司","消费金额","评价内容"};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("***PaidInfoActivity***onCreate:","in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paidinfo);
		init();
	}

	private void init()
	{
		initTitle("详情", "返回", "客服", this);
		tvEval = (TextView)findViewById(R.id.tv_activity_paidinfo_evaluate);
		// Kept hidden until dynamicInitUI has added the detail rows.
		tvEval.setVisibility(View.GONE);
		layParent = (LinearLayout)findViewById(R.id.linear_activity_paidinfo_parent);
		// Only the order ID of the passed PaidInfo is used here; the full details come from the
		// server.
		PaidInfo paidInfo = (PaidInfo) getIntent().getSerializableExtra("Info");
		new InitTask().execute(paidInfo.getOrderID(), getAgentId());
		
		tvEval.setOnClickListener(this);
	}
	
	/**
	 * 动态设置每项显示
	 * @param mKeys
	 */
	private void dynamicInitUI(String[] mKeys, String[] mValues)
	{
		for (int i = 0; i < mKeys.length; i++)
		{
			// Only the last index is skipped when its value is empty; other empty values still get
			// a row. mValues must be at least as long as mKeys.
			if(i == mKeys.length - 1 && mValues[i].equals("")) // 如果是评价内容且值为空，则不显示
			{
				continue;
			}
			else
			{
				View item = LayoutInflater.from(this).inflate(R.layout.line_style2, null);
				TextView tvKey = (TextView) item.findViewById(R.id.tv_line_style2_key);
				TextView tvValue = (TextView) item.findViewById(R.id.tv_line_style2_value);
				tvKey.setText(mKeys[i]);
				tvValue.setText(mValues[i]);
				layParent.addView(item);
			}
		}
		// The button is shown even when every value is empty, for example after a failed fetch.
		tvEval.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 解析PaidInfo值
	 * @param paidInfo
	 * @return
	 */
	private String[] parseValue(PaidInfo paidInfo)
	{
		// Starts as ten empty strings, so a null PaidInfo still yields ten values, all empty.
		String[] result = new String[]{"","","","","","","","","",""};
		if(paidInfo != null)
		{
			result[0] = formatString(paidInfo.getOrderID());
			result[1] = formatString(paidInfo.getStartAddress());
			result[2] = formatString(paidInfo.getEndAddress());
			result[3] = formatString(paidInfo.getDaijiaTime());
			result[4] = formatString(paidInfo.getEndTime());
			result[5] = formatString(paidInfo.getDriverNum());
			result[6] = formatString(paidInfo.getDriverName());
			result[7] = formatString(paidInfo.getAgentName());
			result[8] = formatString(paidInfo.getTotalPrice());
			try
			{
				// If reading or formatting the comments throws NullPointerException, the comment
				// is left empty, which hides its row.
				result[9] = formatString(paidInfo.getComments());
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				result[9] = "";
			}
		}
		return result;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_activity_paidinfo_evaluate:
				PaidInfo paidInfo = (PaidInfo) getIntent().getSerializableExtra("Info");
				Intent intent = new Intent(this, AssessActivity.class);
				// The PaidInfo from the launching intent supplies the order ID, and request code 0
				// is the value onActivityResult checks.
				intent.putExtra("orderId", paidInfo.getOrderID());
				startActivityForResult(intent, 0);
				break;
			case R.id.btn_include_title_left:
				finish();
				break;
			case R.id.btn_include_title_right:
				// Hyphens are removed from the service_phone string before dialing; for example,
				// "400-100" becomes "400100".
				takePhone(getResources().getString(R.string.service_phone).replace("-",""));
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0)
		{
			// AssessActivity returning a "flag" of 0 disables the button; no data, or a missing
			// flag read as -1, leaves the button as it was.
			if(data != null && data.getIntExtra("flag", -1) == 0)
			{
				tvEval.setEnabled(false);
			}
		}
	}
	
	class InitTask extends AsyncTask<String, String, PaidInfo>
	{
		ProgressDialog proDialog;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			proDialog = new ProgressDialog(PaidInfoActivity.this);
			proDialog.setMessage("信息获取中...");
			proDialog.show();
		}

		@Override
		protected PaidInfo doInBackground(String... params)
		{
			PaidInfo paidInfo = null;
			try
			{
				HttpData hd = new HttpData(PaidInfoActivity.this);
				// params are the order ID and agent ID that init passes to execute; an exception
				// leaves paidInfo null.
				paidInfo = hd.getPaidInfo(params[0], false, params[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return paidInfo;
		}

		@Override
		protected void onPostExecute(PaidInfo result)
		{
			super.onPostExecute(result);
			proDialog.dismiss();
			String[] values = parseValue(result);
			dynamicInitUI(keys, values);
			
			// The rows are already added before this check, so a failed fetch shows empty rows
			// together with this toast.
			if(result == null)
			{
				showToast("获取订单信息失败");
			}
			
			// eval starts as "9", so a null result, which throws on the next line, disables the
			// button. The button stays enabled only when the flag is non-null and not "9".
			String eval = "9";
			try
			{
				eval = result.getIsNotEvaluation();
			}
			catch (NullPointerException e)
			{
				
			}
			if(eval == null)
			{
				tvEval.setEnabled(false);
			}
			else if(eval.equals("9"))
			{
				tvEval.setEnabled(false);
			}
		}
	}
	
}
