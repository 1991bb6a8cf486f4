/*
 * Loads the page named by the "url" extra into a WebView under a fixed title; the back button
 * closes the screen.
 */
package android.jiuliudaijia.activity;

import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the download page from the "url" extra.
 */
public class DownLoadHtmlActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitydownload_html);
		initTitle("下载", "返回", null, this);
		WebView webView = (WebView) findViewById(R.id.webview_activity_html);
		// With a WebViewClient set, links followed from the page load in this view instead of
		// leaving the app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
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
