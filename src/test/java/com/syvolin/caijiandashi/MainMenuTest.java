/*
 * Checks MainMenuActivity. Each of seven buttons must start its own screen, and the logo shows a
 * version toast. A second test expects the working folders under external storage to be made only
 * after the media read permissions are granted and the activity resumes.
 */
package com.syvolin.caijiandashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.syvolin.yinquan.MainYinQuanActivity;
import com.welvevia.kuaiqu.data.AllConstanceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main menu's buttons and working folders. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void eachButtonOpensItsScreen() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		int[] buttons = {R.id.crop_picture, R.id.crop_music, R.id.crop_video, R.id.tech, R.id.me,
				R.id.recomment_soft, R.id.finish_all};
		Class<?>[] screens = {InpaintActivity.class, CropAudioActivity.class,
				MainRepaintVideoActivity.class, TechActivity.class, MainMenuLoginActivity.class,
				MainYinQuanActivity.class, FinishDealActivity.class};
		// buttons[i] pairs with screens[i], so a new button needs its screen at the same index.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		menu.findViewById(R.id.logo_button).performClick();
		assertEquals("当前版本:" + menu.getString(R.string.app_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void workingFoldersAreMadeOnceStorageIsGranted() {
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		File save = new File(AllConstanceData.getNamePath(AllConstanceData.SavePathName));
		// The folder must be absent before the grant, so its creation depends on the permission
		// check.
		assertFalse(save.exists());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
		// Pausing and resuming runs onResume again, which now sees the granted permissions.
		controller.pause().resume();
		for (String name : new String[] {AllConstanceData.RootPathName, AllConstanceData.SavePathName,
				AllConstanceData.VideoPathName, AllConstanceData.ImageTempPathName, AllConstanceData.AudioPathName}) {
			assertTrue(name, new File(AllConstanceData.getNamePath(name)).isDirectory());
		}
		// Every working folder is expected under the external storage root.
		assertTrue(save.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
	}
}
