/*
 * Shows the user agreement page from a remote address in a WebView, with a back button that
 * finishes the screen.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welvevia.kuaiqu.utils.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UserProtocolActivity extends Activity {

	WebView mInfo;
	Button mBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_potocol);
		mInfo = (WebView) findViewById(R.id.web_info);
		mBackButton = (Button) findViewById(R.id.returnback);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UserProtocolActivity.this.finish();
			}
		});
		readHtmlFormAssets();
	}

	/**
	 * Enables pinch and built-in zoom and turns off password saving before loading the agreement
	 * page over HTTP.
	 */
	private void readHtmlFormAssets() {
		WebSettings settings = mInfo.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setSavePassword(false);
		mInfo.loadUrl("http://vendor.example/app/app_secret/caijianqieshipin_user.html");
	}

	/**
	 * Reads an asset file line by line and joins the lines with no separators, so line breaks are
	 * lost. If opening or reading fails, it returns whatever was read so far, which is an empty
	 * string when the open fails.
	 */
	public String getFromAssets(String fileName) {
		String Result = "";
		try (InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			 BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			while ((line = bufReader.readLine()) != null)
				Result += line;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result;
	}
}
