/*
 * Submits a star rating and a comment for the order named by the "orderId" extra. The send button
 * starts SubmitTask, which shows a progress dialog, posts through HttpData with the logged-in
 * user's phone, and reads "result" from the JSON reply. Only "1" counts as success, and then the
 * screen returns RESULT_OK with flag 0 to its caller.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;

/**
 * 评价订单：星级和评价内容，提交成功后返回 flag 0
 */
public class AssessActivity extends BaseActivity implements View.OnClickListener
{
	private RatingBar ratingBar;
	private EditText etContent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("***AssessActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assess);
		initTitle("评价", "返回", null, this);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_assess);
		etContent = (EditText) findViewById(R.id.et_assess_content);
		findViewById(R.id.tv_assess_item).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_include_title_left:
				finish();
				break;
			// The argument order (order id, trimmed content, stars) must match params[0] to
			// params[2] in doInBackground; a 3.5-star rating is sent as "3".
			case R.id.tv_assess_item:
				// 星级按整数提交
				new SubmitTask().execute(getIntent().getStringExtra("orderId"),
						etContent.getText().toString().trim(), String.valueOf((int) ratingBar.getRating()));
				break;
		}
	}

	class SubmitTask extends AsyncTask<String, String, String>
	{
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			proDialog = new ProgressDialog(AssessActivity.this);
			proDialog.setMessage("提交中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// 请求或解析失败时为 null
			String result = null;
			try
			{
				HttpData hd = new HttpData(AssessActivity.this);
				// Any failure here, in the network call or in the JSON, leaves result null, which
				// is shown as a failed submit.
				String json = hd.submitEvaluate(params[0], params[1], params[2], getClientTel());
				result = new JSONObject(json).getString("result");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Dismissed first so that neither outcome leaves the dialog up.
			proDialog.dismiss();
			if ("1".equals(result))
			{
				showToast("评价成功");
				Intent data = new Intent();
				data.putExtra("flag", 0);
				setResult(RESULT_OK, data);
				finish();
			}
			else
			{
				showToast("提交失败");
			}
		}
	}
}
