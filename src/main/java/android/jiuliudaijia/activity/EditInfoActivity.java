/*
 * Lets the user change either the name or the sex of the UserInfo passed in the "info" extra, with
 * the "type" extra choosing which section stays visible. The sex choice is held only by which tick
 * TextView is visible. The right title button compares the edit with the values the screen opened
 * with and closes without a request when nothing changed. Otherwise SaveTask saves through
 * BizLogic off the main thread and, on success, hands the new name and sex back to the caller
 * before finishing.
 */
package android.jiuliudaijia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.model.HttpResult;
import android.jiuliudaijia.model.UserInfo;
import android.jiuliudaijia.service.BizLogic;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditInfoActivity extends BaseActivity implements View.OnClickListener {
	LinearLayout linearName;
	LinearLayout linearSex;
	EditText etName; /** 姓名 */
	RelativeLayout rlayMan; /** 选性别，男 */
	RelativeLayout rlayWomen; /** 选性别，女 */
	TextView tvMan;
	TextView tvWomen;

	private UserInfo uInfo;
	/**
	 * The name and sex as the screen opened with them. A save edits uInfo first, so a failed one
	 * leaves uInfo changed but not these.
	 */
	private String oldName, oldSex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("***EditInfoActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_edit);

		init();
	}

	private void init() {
		initTitle("个人信息", "返回", "保存", this);

		linearName = (LinearLayout) findViewById(R.id.linear_activity_info_edit_name);
		linearSex = (LinearLayout) findViewById(R.id.linear_activity_info_edit_sex);

		rlayMan = (RelativeLayout) findViewById(R.id.rlay_activity_info_edit_man);
		rlayWomen = (RelativeLayout) findViewById(R.id.rlay_activity_info_edit_women);

		tvMan = (TextView) findViewById(R.id.tv_activity_info_edit_man);
		tvWomen = (TextView) findViewById(R.id.tv_activity_info_edit_women);

		etName = (EditText) findViewById(R.id.et_activity_info_edit_name);

		rlayMan.setOnClickListener(this);
		rlayWomen.setOnClickListener(this);

		// Both extras must be present, or the calls below throw NullPointerException. A type other
		// than "name" or "sex" leaves both sections visible, and saving then takes the name
		// branch.
		uInfo = (UserInfo) getIntent().getSerializableExtra("info");
		oldName = uInfo.getName();
		oldSex = uInfo.getSex();
		String type = getIntent().getStringExtra("type");
		if (type.equals("name")) { // 设置昵称
			linearSex.setVisibility(View.GONE); // 隐藏 选择性别区域
			etName.setText(uInfo.getName());
		} else if (type.equals("sex")) { // 设置性别
			linearName.setVisibility(View.GONE); // 隐藏 编辑昵称区域
			// A sex that is neither value shows no tick, and getSelectSex then reports "女".
			if ("男".equals(uInfo.getSex())) {
				tvMan.setVisibility(View.VISIBLE);
			} else if ("女".equals(uInfo.getSex())) {
				tvWomen.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A blank or whitespace-only name fails only while the name section is shown, so the sex
	 * screen always passes.
	 */
	private boolean isOk() {
		boolean flag = true;
		if ("".equals(etName.getText().toString().trim())) {
			if (linearName.getVisibility() == View.VISIBLE) {
				showToast("姓名不能为空");
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * Returns "男" only when the man tick is visible; no tick at all also counts as "女".
	 */
	private String getSelectSex() {
		String sex = "男";
		if (tvMan.getVisibility() == View.VISIBLE) {
			sex = "男";
		} else {
			sex = "女";
		}
		return sex;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlay_activity_info_edit_man: // 选男
			tvMan.setVisibility(View.VISIBLE);
			tvWomen.setVisibility(View.GONE);
			break;
		case R.id.rlay_activity_info_edit_women: // 选女
			tvMan.setVisibility(View.GONE);
			tvWomen.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_include_title_left:
			finish();
			break;
		case R.id.btn_include_title_right:
			if (linearName.getVisibility() == View.VISIBLE) { // 昵称的点击条件
				// The trimmed text is compared, but the unchanged path keeps the raw text, so "
				// Tom " against an old "Tom" counts as unchanged and closes without saving.
				if (etName.getText().toString().trim()
						.equals(oldName)) { // 相同则不上传至服务器
					finish();
				} else {
					// A blank name shows the toast from isOk and then closes the screen without
					// saving.
					if (isOk()) {
						uInfo.setName(etName.getText().toString());
						new SaveTask(uInfo).execute();
					} else {
						finish();
					}
				}
			} else if (linearSex.getVisibility() == View.VISIBLE) { // 性别的点击条件
				if (oldSex.equals(getSelectSex())) { // 相同则不上传至服务器
					finish();
				} else {
					// Same rule as getSelectSex: no visible man tick means "女".
					uInfo.setSex(tvMan.getVisibility() == View.VISIBLE ? "男"
							: "女");
					new SaveTask(uInfo).execute();
				}
			}
			break;
		}
	}

	/**
	 * Runs one saveUser call with a progress dialog. The result is 1 on success, -1 on a non-ok
	 * reply, and null if the call throws.
	 */
	class SaveTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog proDialog;
		UserInfo uInfo;

		SaveTask(UserInfo uInfo) {
			this.uInfo = uInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			proDialog = new ProgressDialog(EditInfoActivity.this);
			proDialog.setMessage("保存中...");
			proDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer ret = null;
			try {
				BizLogic bizLogic = new BizLogic(EditInfoActivity.this);
				HttpResult httpResult = bizLogic.saveUser(uInfo, null);
				// Any result other than HttpResult.resultOk, including an error reply, maps to -1
				// and the same failure toast.
				ret = httpResult.getResult() == HttpResult.resultOk ? 1 : -1;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			if (result == null) {
				showToast("保存失败");
			} else {
				if (result == -1) {
					showToast("保存失败");
				} else if (result == 1) {
					Intent data = new Intent();
					data.putExtra("name", uInfo.getName());
					data.putExtra("sex", uInfo.getSex());
					// Result code 1 with "name" and "sex" extras tells the caller what was saved.
					// A failure sets no result and keeps the screen open for another try.
					setResult(1, data);
					finish();
				}
			}
		}
	}
}
