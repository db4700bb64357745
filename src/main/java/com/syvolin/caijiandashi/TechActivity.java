/*
 * Displays a fixed remote document in a WebView and offers to open the same URL in an external
 * viewer. onCreate must call initView before loadUrl, because contentWebView is assigned there.
 * The WebViewClient shows the progress bar when a page starts and hides it when the page finishes.
 * It then runs a script that resizes every image to the screen width, and it refuses every in-page
 * navigation. initData reads the ID and title extras, which are only logged.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvevia.kuaiqu.utils.AndroidScreenUtil;
import com.welvevia.kuaiqu.utils.L;

public class TechActivity extends Activity implements View.OnClickListener {
	private Button returnBackButton;
	private Button openUrlButton;
	private TextView documentTitleTextView;
	private WebView contentWebView;

	private String documentId = null;
	private String documentTitle = null;

	private ProgressBar loadingProgressBar;
	
    /**
     * Document address loaded on start and handed to the external viewer.
     */
    private static String url="https://www.vendor.example/app/public/index.php/v1/document_factory/get_document_content/?id=26";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_tech);
		initData();
		initView();
		contentWebView.loadUrl(url);
	}

	/**
	 * Fires a generic ACTION_VIEW intent with the same URL and leaves the choice of app to the
	 * system.
	 */
	public void openUrlByWeb() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	private void initView() {
		returnBackButton = (Button) findViewById(R.id.return_document_detail);
		openUrlButton = (Button) findViewById(R.id.openUrl);
		documentTitleTextView = (TextView) findViewById(R.id.document_title);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		contentWebView = (WebView) findViewById(R.id.document_content);
		contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// SINGLE_COLUMN layout and overview mode fit the page to the screen width, and the zoom
		// controls stay hidden.
		contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentWebView.getSettings().setDisplayZoomControls(false);
		contentWebView.getSettings().setLoadWithOverviewMode(true);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.getSettings().setSavePassword(false);
		contentWebView.getSettings().setAllowFileAccess(false);
		openUrlButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrlByWeb();
			}
		});
		// onLoadResource and onPageCommitVisible only log.
		contentWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingProgressBar.setVisibility(View.GONE);
				view.getSettings().setJavaScriptEnabled(true);
				view.getSettings().setAllowFileAccess(false);
				
				// Fit every image to the screen width, keeping its aspect ratio
				float displayWidth = (float) AndroidScreenUtil.getDisplaySize(TechActivity.this).width;// 屏幕宽
				// Converts pixels to density-independent units and leaves a 20-unit margin. For
				// example, 1080 px at density 3.0 gives 1080 / 3 - 20 = 340, and the int cast
				// drops any fraction.
				int imgWidth = (int) (displayWidth / AndroidScreenUtil.getDensity(TechActivity.this) - 20.0F);
				view.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); "
						+ "for(var i=0;i<objs.length;i++)  " + "{objs[i].width =" + imgWidth + ";"
						+ "objs[i].style.height=\"auto\";}" + "})()");
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				L.l("====onLoadRerouces===");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				L.l("============shouldOverrideUrlLoading=====");
				// Returning true stops the WebView from loading tapped links, so the page cannot
				// navigate away.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				L.l("============onPageStarted=====");
				loadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageCommitVisible(WebView view, String url) {
				L.l("=====onPage comitVisible====");
			}

			// The older string overload does the same for platforms that call it instead.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
		// Scripts in the page reach the JavaScript object under the name image_listener.
		contentWebView.addJavascriptInterface(new JavaScript(this), "image_listener");
		returnBackButton.setOnClickListener(this);
	}

	class JavaScript {
		private Context context;

		public JavaScript(Context context) {
			this.context = context;
		}

		/**
		 * Only logs the reported size and index.
		 */
		@JavascriptInterface
		public void imgSize(int width, int height, int position) {
			L.l("========image width:" + width + "===height:" + height + "===index:" + position);
		}

		@JavascriptInterface
		public void openImage(String img) {
			L.l("=======jva script:" + img);
			Intent intent = new Intent();
			intent.putExtra("image", img);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.return_document_detail) {
			finish();
		}
	}

	/**
	 * A missing extra leaves its field null.
	 */
	private void initData() {
		Intent intent = getIntent();
		L.l("=======intent:" + intent);
		if (intent != null) {
			documentId = intent.getStringExtra("ID");
			documentTitle = intent.getStringExtra("DOCUMENT_TITLE");
			L.l("====id:" + documentId + "===document title:" + documentTitle);
		}
	}
}
