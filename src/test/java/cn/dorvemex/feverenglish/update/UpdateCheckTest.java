/*
 * Drives the update check from the settings screen through the download service to the install
 * intent. checkForUpdate taps the update row and polls the version label. runDownload runs the
 * service's intent on the test thread, so the APK is fully written before it returns. The download
 * progress record kept in DownLoadSavePrg under the APK name and version "2" is seeded by some
 * tests and must be empty once a download completes. The tests cover resuming from a saved
 * position, a reply without length or range, and an APK already in the cache that skips the
 * dialog.
 */
package cn.dorvemex.feverenglish.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.myinfo.SettingActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class UpdateCheckTest extends AppTestBase {
	/** What data/version.json offers. */
	public static final String UPDATE_INFO = "1. 背诵评分更准确\n2. 换书页面加载更快\n3. 修复了一些已知问题";
	/**
	 * The same name is the file read from the served folder, the last path part of the download
	 * URL and the cached file's name, so the byte comparisons line up.
	 */
	private static final String APK = "feverenglish-1.1.apk";

	/**
	 * The expected download content is read from server/data/files under the folder given by the
	 * stubs.dir system property, or under "stubs" relative to the working directory when the
	 * property is unset.
	 */
	private static byte[] served() throws Exception {
		return Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"), "server/data/files/" + APK).toPath());
	}

	/** Taps 检查更新 and waits until the check's answer shows in the version label. */
	private void checkForUpdate(final SettingActivity settings) {
		settings.findViewById(R.id.layoutUpdate).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString().equals("最新版 V1.1");
			}
		});
	}

	/** Runs the download service the way the system would for the intent it was started with. */
	private void runDownload(Intent intent) {
		// onHandleIntent is called directly rather than through the service's worker thread, so
		// the whole download has finished when this method returns.
		DownloadService service = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
		service.onHandleIntent(intent);
	}

	private void assertInstallStarted(File apk) {
		// getNextStartedActivity takes the next recorded intent off the queue, so each call sees a
		// later start, and null means none is left.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void updateDownloadsTheApkAndOpensItsInstall() throws Exception {
		login(DEMO_PHONE, DEMO_PASSWORD).findViewById(R.id.layoutSetting).performClick();
		final SettingActivity settings = next(SettingActivity.class);
		checkForUpdate(settings);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateCustomDialog);
		assertEquals("V1.1", ((TextView) dialog.findViewById(R.id.update_version_tv)).getText().toString());
		assertEquals(UPDATE_INFO, ((TextView) dialog.findViewById(R.id.update_content_tv)).getText().toString());

		// The positive button is expected to start DownloadService; the intent it started is taken
		// from the application's queue and run by hand.
		dialog.findViewById(R.id.update_custom_positive).performClick();
		runDownload(shadowOf(app).getNextStartedService());
		File apk = new File(StorageUtils.getCacheDirectory(app), APK);
		assertArrayEquals(served(), Files.readAllBytes(apk.toPath()));
		// An empty progress record for this APK and version "2" shows the finished download
		// cleared its saved position.
		assertTrue(new DownLoadSavePrg(app).getData(APK, "2").isEmpty());
		// The install intent is checked only after the activity's mUpdating field turns false, so
		// the check never races the activity's handling of the finished download.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(Boolean) ReflectionHelpers.getField(settings, "mUpdating");
			}
		});
		assertInstallStarted(apk);
	}

	@Test
	public void interruptedDownloadResumesFromTheSavedPosition() throws Exception {
		byte[] served = served();
		// For an APK of 1000 bytes, pos is 500: bytes 0 to 499 are 'x' and bytes 500 to 999 are
		// zero, as if the download had been cut halfway.
		int pos = served.length / 2;
		File apk = new File(StorageUtils.getCacheDirectory(app), APK);
		// the first part as downloaded before the cut (marked so that a new download shows), the
		// rest still empty
		byte[] partial = new byte[served.length];
		Arrays.fill(partial, 0, pos, (byte) 'x');
		FileOutputStream out = new FileOutputStream(apk);
		out.write(partial);
		out.close();
		// The saved map holds 1 mapped to pos, the position the interrupted download is to resume
		// from.
		new DownLoadSavePrg(app).save(APK, "2", Collections.singletonMap(1, pos));

		Intent intent = new Intent(app, DownloadService.class);
		intent.putExtra("data", "http://files.example/apk/" + APK);
		intent.putExtra("version_code", "2");
		runDownload(intent);
		// Only the tail after pos should be fetched again, so the expected file keeps the 'x' head
		// and takes the served bytes from pos on.
		byte[] expected = served.clone();
		Arrays.fill(expected, 0, pos, (byte) 'x');
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
		assertTrue(new DownLoadSavePrg(app).getData(APK, "2").isEmpty());
		// without popinstall the install waits in the notification
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aReplyWithoutLengthOrRangeStillGivesTheWholeApk() throws Exception {
		byte[] served = served();
		File apk = new File(StorageUtils.getCacheDirectory(app), APK);
		// no length: the body comes in chunks
		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		// The body is sent as a single chunk whose size is written in hex, for example 1f4 for 500
		// bytes, and then ended by the zero-size chunk.
		chunked.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(served.length) + "\r\n").getBytes());
		chunked.write(served);
		chunked.write("\r\n0\r\n\r\n".getBytes());
		Intent intent = new Intent(app, DownloadService.class);
		intent.putExtra("data", rawServer(2, chunked.toByteArray()) + APK);
		intent.putExtra("version_code", "2");
		runDownload(intent);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		// a resume that the server answers with the whole file
		new DownLoadSavePrg(app).save(APK, "2", Collections.singletonMap(1, served.length / 2));
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.write(("HTTP/1.1 200 OK\r\nContent-Length: " + served.length + "\r\n\r\n").getBytes());
		whole.write(served);
		intent.putExtra("data", rawServer(2, whole.toByteArray()) + APK);
		runDownload(intent);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void wholeApkInTheCacheIsOfferedForInstall() throws Exception {
		File apk = new File(StorageUtils.getCacheDirectory(app), APK);
		// The complete APK is already in the cache before the screen is built, so the check should
		// go straight to the install without offering a download.
		Files.write(apk.toPath(), served());
		// The activity is built directly, without a login first.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		checkForUpdate(settings);
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateCustomDialog);
		assertInstallStarted(apk);
	}
}
