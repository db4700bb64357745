/*
 * Drives SplashActivity under Robolectric through the consent flow. Nothing starts until the
 * dialog's positive button, which must open MainMenuActivity and finish the splash; a second
 * launch in the same test then shows no dialog. The negative button must finish with nothing
 * started, and the next launch asks again. launch() builds a splash and advances the main looper
 * two seconds so its delayed work runs. started() reads the intent the shadow recorded. Consent
 * given by the first splash of a test is what the second splash of that test sees.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The splash, the first-launch consent dialog and later launches. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Each call builds a new splash; idleFor advances the looper clock past the splash delay, so a
	 * shorter wait would find no dialog yet.
	 */
	private Activity launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity consumes the recorded intent, so a second call on the same
		// activity gives the next one, or null.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void acceptOpensMenuAndLaterLaunchesSkipTheDialog() {
		Activity splash = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull("nothing opens before consent", started(splash));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainMenuActivity.class.getName(), started(splash));
		assertTrue(splash.isFinishing());

		Activity second = launch();
		// Compared by identity: a dialog shown by the second splash would be a new object and
		// become the latest.
		assertSame("no new dialog", dialog, ShadowDialog.getLatestDialog());
		assertEquals(MainMenuActivity.class.getName(), started(second));
	}

	@Test
	public void leavingBeforeTheDelayShowsNothing() {
		// The whole lifecycle ends before the delayed work is due, so the two-second idle after it
		// must find no dialog.
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelEndsTheApp() {
		Activity splash = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(started(splash));

		// Consent was not given, so the next launch asks again.
		launch();
		Dialog again = ShadowDialog.getLatestDialog();
		assertFalse(again == dialog);
		assertTrue(again.isShowing());
	}

	@Test
	public void theLinksOpenTheAgreementAndThePrivacyPage() {
		Activity splash = launch();
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.txt_info);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(text);
		assertEquals(UserProtocolActivity.class.getName(), started(splash));
		links[1].onClick(text);
		assertEquals(PersonalInfoListActivity.class.getName(), started(splash));
	}
}
