/*
 * Shows a splash image, then after a 2000 ms delay asks for consent to the user agreement and
 * privacy terms before opening the main menu. onCreate calls checkVersion, which records a newer
 * version code and posts the delayed message; the handler then measures the screen and calls
 * showProtocolAndUserSecret. If the first-use preference already holds a value, the dialog is
 * skipped and the main menu opens directly. Otherwise agreeing stores "false" and continues, while
 * cancelling closes the splash.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.MyPreferenceUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;

public class SplashActivity extends Activity {

	private RelativeLayout mRelativeLayout;

	/**
	 * Runs on the main thread once the delayed message from checkVersion arrives; it does not read
	 * the message contents.
	 */
	Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			KuaiquConfig.initScreenWidthHeight(SplashActivity.this, getApplicationContext());
			showProtocolAndUserSecret();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_splash);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.splash_layout);
		checkVersion();
		ImageUtil.setViewBackground(this, mRelativeLayout, R.drawable.splash);
	}

	/**
	 * Builds the dialog text from four string resources. The second and third are made fully
	 * clickable and open the agreement screen and the personal-info screen.
	 */
	private void showProtocolAndUserSecret() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View protocolDialogLayout = inflater.inflate(R.layout.alert_user_protocol, null, false);
		TextView contentTextView = (TextView) protocolDialogLayout.findViewById(R.id.txt_info);
		contentTextView.setText(R.string.msg_privacy_protocol1);

		String protocol = getResources().getString(R.string.msg_privacy_protocol2);
		SpannableString spannableProtocol = new SpannableString(protocol);
		spannableProtocol.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, UserProtocolActivity.class);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint tp) {
				super.updateDrawState(tp);
				// Links appear as plain opaque blue text with no underline.
				tp.setUnderlineText(false);
				tp.setColor(0xff0000ff);
			}
		}, 0, protocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTextView.append(spannableProtocol);

		String userSecret = getResources().getString(R.string.msg_privacy_protocol3);
		SpannableString spannableSecret = new SpannableString(userSecret);
		spannableSecret.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, PersonalInfoListActivity.class);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint tp) {
				super.updateDrawState(tp);
				tp.setUnderlineText(false);
				tp.setColor(0xff0000ff);
			}
		}, 0, userSecret.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTextView.append(spannableSecret);
		contentTextView.append(getResources().getString(R.string.msg_privacy_protocol4));

		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.privacy_title)).setView(protocolDialogLayout)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setPositiveButton("同意", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyPreferenceUtil.setFirstUse(SplashActivity.this, "false");
						goToMainActivity();
					}
				}).create();
		// Back presses and outside taps cannot dismiss the dialog, so only the two buttons close
		// it.
		alertDialog.setCancelable(false);

		String firstUse = MyPreferenceUtil.getFirstUse(SplashActivity.this);
		// Any non-empty stored value counts as consent. Agreeing stores "false", which is
		// non-empty, so later launches skip the dialog.
		if (firstUse == null || firstUse.isEmpty()) {
			alertDialog.show();
		} else {
			goToMainActivity();
		}
	}

	public void checkVersion() {
		try {
			int code = getVersionCode();
			int nowCode = KuaiquConfig.getNewVersionCode(this);
			// This method only ever raises the stored code: installed 12 over stored 10 stores 12,
			// while installed 10 over stored 12 leaves 12.
			if (code > nowCode) {
				KuaiquConfig.setNewVersion(this, code);
			}
			Message msg = new Message();
			mHander.sendMessageDelayed(msg, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void goToMainActivity() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
		// Called right after startActivity so the slide animations apply to this transition; the
		// splash then finishes so Back does not return to it.
		this.overridePendingTransition(R.anim.splash_slide_in, R.anim.splash_slide_out);
		finish();
	}

	/**
	 * Detaches the background before recycling so the view no longer draws the freed bitmap. The
	 * cast requires the background to be a BitmapDrawable.
	 */
	private void recycleBackgroundBitmap(View view) {
		BitmapDrawable bd = (BitmapDrawable) view.getBackground();
		view.setBackgroundResource(0);
		if (bd != null) {
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A splash left before the delay ends neither asks for consent nor opens the main menu.
		mHander.removeCallbacksAndMessages(null);
		recycleBackgroundBitmap(mRelativeLayout);
	}

	private int getVersionCode() throws Exception {
		PackageManager manager = getPackageManager();
		PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
		int version = info.versionCode;
		return version;
	}
}
