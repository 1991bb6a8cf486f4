/*
 * Home menu of service buttons. The first opens MainActivity, five others share call_up, and the
 * download button opens DownLoadHtmlActivity with a fixed "url" extra. Back is intercepted to ask
 * for confirmation before doExit runs.
 */
package android.jiuliudaijia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
	public Button btnjiuhoudaijia;
	public Button btndazhechexian;
	public Button btnlvxingdaijia;
	public Button btnzuche;
	public Button qichejiuyuan;
	public Button jichangdaijia;
	public Button download;
	private String phone = null;
	private int flag = 0;

	/**
	 * Reused by each click that starts an activity, so it holds only the most recent intent.
	 */
	public Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		init();
		listener();
	}

	private void init() {
		btnjiuhoudaijia = (Button) this.findViewById(R.id.btnjiuhoudaijia);
		btndazhechexian = (Button) this.findViewById(R.id.btndazhechexian);
		btnlvxingdaijia = (Button) this.findViewById(R.id.btnlvxingdaijia);
		btnzuche = (Button) this.findViewById(R.id.btnzuche);
		qichejiuyuan = (Button) this.findViewById(R.id.btnqichejiuyuan);
		jichangdaijia = (Button) this.findViewById(R.id.btnjichangdaijia);
		download = (Button) this.findViewById(R.id.btn_homedownload);
	}

	private void listener() {
		btnjiuhoudaijia.setOnClickListener(this);
		btndazhechexian.setOnClickListener(this);
		btnlvxingdaijia.setOnClickListener(this);
		btnzuche.setOnClickListener(this);
		qichejiuyuan.setOnClickListener(this);
		jichangdaijia.setOnClickListener(this);
		download.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnjiuhoudaijia:
			intent = new Intent(HomeActivity.this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.btndazhechexian:
			// The five service buttons from here to btnjichangdaijia all run the same call_up
			// action.
			call_up();
			break;
		case R.id.btnlvxingdaijia:
			call_up();
			break;
		case R.id.btnzuche:
			call_up();
			break;
		case R.id.btnqichejiuyuan:
			call_up();
			break;
		case R.id.btnjichangdaijia:
			call_up();
			break;
		case R.id.btn_homedownload:
			intent = new Intent(HomeActivity.this, DownLoadHtmlActivity.class);
			intent.putExtra("url", "http://download.example");
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The app name from resources goes into the exit prompt.
		final String append = getResources().getString(R.string.app_name);
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			new AlertDialog.Builder(this)
					.setTitle("提示！")
					.setMessage("确定要退出" + append + "吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									HomeActivity.this.doExit();
								}
							}).setNegativeButton("取消", null).show();
			return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
