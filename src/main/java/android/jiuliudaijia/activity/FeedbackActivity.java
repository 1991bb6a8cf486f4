/*
 * Collects feedback text, plus an optional name and phone, and posts them with the agent id
 * through HttpData.adviceBack in a background task. When the shared "is_login" flag is set, the
 * phone field is prefilled with the client's number. Submit goes ahead only with non-blank
 * content. The server's "result" field then decides the outcome: "1" thanks the user and closes,
 * while "0" or any failure shows a toast.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private EditText etContent;
	private EditText etName, etTel;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("***FeedbackActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		init();
	}

	private void init() {
		initTitle("意见反馈", "返回", null, this);
		etContent = (EditText) findViewById(R.id.et_activity_feedback_content);
		etName = (EditText) findViewById(R.id.et_activity_feedback_name);
		etTel = (EditText) findViewById(R.id.et_activity_feedback_tel);
		btnSubmit = (Button) findViewById(R.id.btn_activity_feedback_submit);
		// The flag defaults to false, so a device with nothing stored leaves the phone field
		// empty.
		if (getBooleanFromShared("is_login", false)) {
			etTel.setText(getClientTel());
		}
		btnSubmit.setOnClickListener(this);
	}

	private boolean isOk() {
		boolean flag = true;
		if ("".equals(etContent.getText().toString().trim())) {
			showToast("请输入内容");
			flag = false;
		}

		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_title_left:
			finish();
			break;
		case R.id.btn_activity_feedback_submit:
			if (isOk()) {
				String content = etContent.getText().toString().trim();
				// The name and tel sent are the ones in the form. The tel field starts with the
				// member's number.
				String tel = etTel.getText().toString().trim();
				String name = etName.getText().toString().trim();
				// The argument order must match the params indexes read in doInBackground: agent
				// id, name, tel, content.
				new SubmitTask().execute(getAgentId(), name, tel, content);
			}
			break;
		}
	}

	class SubmitTask extends AsyncTask<String, String, String> {
		ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(FeedbackActivity.this);
			proDialog.setMessage("提交中...");
			proDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				HttpData httpData = new HttpData(getApplication());
				String json = httpData.adviceBack(params[0], params[1],
						params[2], params[3]);
				JSONObject jsonObject = new JSONObject(json);
				// A reply that is not JSON, or that has no "result" key, throws here and is
				// caught, so the task returns null and reports failure.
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
			if (result == null || "0".equals(result)) {
				showToast("提交失败");
			} else {
				// Any value other than "0" or "1" only dismisses the dialog, leaving the form open
				// with no message.
				if ("1".equals(result)) {
					showToast("感谢您的反馈");
					finish();
				}
			}
		}
	}
}
