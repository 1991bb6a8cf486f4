/*
 * Edit screen for the four server settings, stored under the keys Tools defines in the shared
 * preferences file. Save writes the trimmed fields. Restore removes the keys and refills the
 * fields from Tools, which then returns the strings.xml defaults.
 */
package android.jiuliudaijia.activity;

import android.content.Context;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.Tools;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Internal settings: the server's address, port, web name and agent id. Saved values are read by
 * Tools, so the next HttpData uses them; restoring removes them and Tools falls back to the
 * defaults in strings.xml.
 */
public class ConfigActivity extends BaseActivity implements View.OnClickListener {
	private EditText etIp, etPort, etWebName, etAgentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		init();
	}

	private void init() {
		initTitle("设置(仅内部使用)", "返回", null, this);
		etIp = (EditText) findViewById(R.id.et_activity_config_ip);
		etPort = (EditText) findViewById(R.id.et_activity_config_port);
		etWebName = (EditText) findViewById(R.id.et_activity_config_webname);
		etAgentId = (EditText) findViewById(R.id.et_activity_config_agentid);
		findViewById(R.id.btn_activity_config_save).setOnClickListener(this);
		findViewById(R.id.btn_activity_config_resume).setOnClickListener(this);
		// Runs after all four fields are found, since it writes into them.
		showConfig();
	}

	/** Fills the fields with the values now in use. */
	private void showConfig() {
		Tools tools = new Tools(this);
		etIp.setText(tools.getIP());
		etPort.setText(tools.getPort());
		etWebName.setText(tools.getWebName());
		etAgentId.setText(tools.getAgentId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_title_left:
			finish();
			break;
		case R.id.btn_activity_config_save:
			// Text is trimmed, and an empty field is saved as "", which Tools then returns instead
			// of the default.
			writeObjectToShared(Tools.KEY_IP, etIp.getText().toString().trim());
			writeObjectToShared(Tools.KEY_PORT, etPort.getText().toString().trim());
			writeObjectToShared(Tools.KEY_WEB_NAME, etWebName.getText().toString().trim());
			writeObjectToShared(Tools.KEY_AGENT_ID, etAgentId.getText().toString().trim());
			showToast("已保存");
			break;
		case R.id.btn_activity_config_resume:
			// Removing the keys, rather than writing the defaults, is what lets Tools fall back;
			// the file name must stay Tools.SHARED_NAME so this reaches the same values.
			getSharedPreferences(Tools.SHARED_NAME, Context.MODE_PRIVATE).edit()
					.remove(Tools.KEY_IP).remove(Tools.KEY_PORT)
					.remove(Tools.KEY_WEB_NAME).remove(Tools.KEY_AGENT_ID).commit();
			// Re-reads through Tools so the fields show the defaults now in effect.
			showConfig();
			showToast("已恢复默认");
			break;
		}
	}
}
