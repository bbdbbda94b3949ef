/*
 * Robolectric tests for MainActivity: each test fakes the installed packages and running processes
 * through shadows, opens the activity, and checks the intents it starts, the dialogs and toasts it
 * shows, and the files it copies. The launch helper resets the activity's static resume counter,
 * so several launches in one test each act as a fresh start. The click helper presses a button on
 * the newest dialog and then runs pending main-thread work, so any dialog that follows is already
 * showing. All file checks use the shared folder in dir.
 */
package com.fenbevia.rompackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String EMULATOR = "com.fastemulator.gba";
	private static final int EMULATOR_PID = 4321;
	private final Context app = RuntimeEnvironment.getApplication();
	private File dir;

	@Before
	public void setUp() {
		// Sends Log output to stdout, so the activity's logging appears in the test output.
		ShadowLog.stream = System.out;
		// Folder the assets are expected to be copied into; one test puts a plain file at this
		// path so the copy fails.
		dir = new File(Environment.getExternalStorageDirectory(), "GameStorageDir");
	}

	/** Opens the launcher as a phone's launcher does, with the resume count of a fresh start. */
	private ActivityController<MainActivity> launch() throws Exception {
		// The field is static (set with a null target), so it keeps its value across launches in
		// one test unless reset here.
		Field resumeCount = MainActivity.class.getDeclaredField("ResumeCount");
		resumeCount.setAccessible(true);
		resumeCount.setInt(null, 0);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private void installEmulator() {
		PackageInfo emulator = new PackageInfo();
		emulator.packageName = EMULATOR;
		shadowOf(app.getPackageManager()).installPackage(emulator);
	}

	/** Lists the launcher's process with this importance and, where running, the emulator's in the foreground. */
	private void setProcesses(int launcherImportance, boolean emulatorRunning) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		// The launcher's process must be at index 0 and the emulator's at index 1, because the
		// importance is set through get(0) and get(1).
		processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1000, null));
		processes.get(0).importance = launcherImportance;
		if (emulatorRunning) {
			// The name is the emulator package with a process suffix, not the bare package name.
			processes.add(new ActivityManager.RunningAppProcessInfo(EMULATOR + ":emulator", EMULATOR_PID, null));
			processes.get(1).importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	private AlertDialog click(int button) {
		// Idling the main looper runs the click handler's posted work before the latest dialog is
		// read back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertGameStarted(Intent game) {
		// The game starts through an explicit emulator activity, with the copied ROM file as its
		// data.
		assertEquals(new ComponentName(EMULATOR, EMULATOR + ".EmulatorActivity"), game.getComponent());
		assertEquals(Uri.fromFile(new File(dir, "game.gba")), game.getData());
	}

	private void assertCopied(String asset) throws Exception {
		try (InputStream in = app.getAssets().open(asset)) {
			// Compares the asset with the copy byte for byte.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, asset).toPath()));
		}
	}

	@Test
	public void openingCopiesFilesAndOffersInstall() throws Exception {
		launch();
		assertCopied("game.gba");
		assertCopied("emulator.apk");
		assertEquals("小星游戏觉得好玩吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void missingEmulatorInstallerIsOpened() throws Exception {
		MainActivity activity = launch().get();
		// The negative button on the install offer opens the system installer for the copied
		// emulator APK.
		click(AlertDialog.BUTTON_NEGATIVE);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(dir, "emulator.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void installedEmulatorBroadcastStartsTheGame() throws Exception {
		MainActivity activity = launch().get();
		// A broadcast for an unrelated package must show no toast and start nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The emulator is registered before its broadcast, so the package manager already lists it
		// when the receiver runs.
		installEmulator();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + EMULATOR)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("小星模拟器安装成功", ShadowToast.getTextOfLatestToast());
		assertGameStarted(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void installedEmulatorStartsTheGameAtOnce() throws Exception {
		installEmulator();
		Intent game = shadowOf(launch().get()).getNextStartedActivity();
		assertGameStarted(game);
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void runningEmulatorGameIsCleanedOrLeft() throws Exception {
		installEmulator();
		setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, true);
		MainActivity activity = launch().get();
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button kills the emulator's background processes (recorded by the shadow)
		// and then starts the game afresh.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(EMULATOR, shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		assertGameStarted(shadowOf(activity).getNextStartedActivity());

		// A second launch with the emulator still running shows the same prompt; its neutral
		// button only closes the launcher.
		activity = launch().get();
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void comingBackResumesRestartsOrFinishes() throws Exception {
		installEmulator();
		// emulator alive: the game is brought back
		ActivityController<MainActivity> launcher = launch();
		// Takes the intent from the first start, so the next read returns only the intent started
		// on resume.
		shadowOf(launcher.get()).getNextStartedActivity();
		setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, true);
		Intent back = shadowOf(launcher.pause().resume().get()).getNextStartedActivity();
		assertEquals(EMULATOR, back.getComponent().getPackageName());
		// No data means the running emulator is brought forward without reloading the ROM.
		assertNull(back.getData());
		// emulator gone, launcher alive: the game starts anew
		setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, false);
		launcher = launch();
		shadowOf(launcher.get()).getNextStartedActivity();
		assertGameStarted(shadowOf(launcher.pause().resume().get()).getNextStartedActivity());
		// both gone: the launcher finishes
		launcher = launch();
		// Set after launch, so the launch itself is unaffected; a cached launcher with no emulator
		// process makes the resume finish the activity.
		setProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, false);
		assertTrue(launcher.pause().resume().get().isFinishing());
	}

	@Test
	public void unpreparedFilesShowErrorThatFinishes() throws Exception {
		assertTrue(dir.createNewFile());
		MainActivity activity = launch().get();
		assertEquals("文件准备出错", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The positive button on the error dialog shows a thank-you dialog first; the activity
		// finishes only after that dialog is closed as well.
		AlertDialog thanks = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("谢谢您的反馈,我们会第一时间进行处理.", shadowOf(thanks).getMessage());
		assertFalse(activity.isFinishing());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		activity = launch().get();
		// The negative button finishes the activity without the thank-you step.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
