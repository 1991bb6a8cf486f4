/*
 * Shows a title and the UTF-8 text of a raw resource, both taken from the starting Intent; the
 * left title button closes the screen.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a text from res/raw under a title: the service agreement or the about text. The extras
 * "title" and "rawid" name them.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Intent intent = getIntent();
		// The right button text is null, so only the back button shows.
		initTitle(intent.getStringExtra("title"), "返回", null, this);
		TextView tvContent = (TextView) findViewById(R.id.tv_activity_about_content);
		// Without a "rawid" extra the about text is shown.
		tvContent.setText(getStringFromRaw(intent.getIntExtra("rawid", R.raw.about)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_title_left:
			finish();
			break;
		}
	}
}
