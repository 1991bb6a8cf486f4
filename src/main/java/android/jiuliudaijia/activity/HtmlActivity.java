/*
 * Loads the page in the "url" extra under the title in the "title" extra; the left title button,
 * the only one shown, finishes the screen.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (the price list, the FAQ) under a title. The extras "title" and "url" name
 * them.
 */
public class HtmlActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);
		Intent intent = getIntent();
		// Both extras are read from the same Intent, so a caller must put both before starting
		// this screen.
		initTitle(intent.getStringExtra("title"), "返回", null, this);
		WebView webView = (WebView) findViewById(R.id.webview_activity_html);
		// Links open in this page, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(intent.getStringExtra("url"));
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
