/*
 * Robolectric tests of the profile screen. Each test registers its own phone number, opens
 * InformationActivity from Home's menu and drives its views by clicks, touches and hand-fed
 * activity results. The helpers chain the same way every time: open reaches the screen, then
 * pickBirthday, tapTags and takePhotoAndCrop fill it, and save clicks save and waits for the
 * success toast. Afterwards fetch and a fresh login read back what the server kept. Started
 * activities queue up on the shadows, so forgetStarted drains them before a test reads the start
 * it expects. MediaStoreStandIn must be registered under the media store authority before the
 * camera is asked for.
 */
package cn.dorvemex.feverenglish.myinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.feverenglish.wheel.WheelMainActivity;
import cn.dorvemex.myview.ChecksView;

import com.open.wheel.WheelView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class InformationActivityTest extends AppTestBase {
	/** MPEG-2 layer III bitrates (kbps) by index */
	private static final int[] KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

	@Test
	public void savedProfileComesBackAfterLoggingInAgain() throws IOException {
		// Each test registers a number of its own, so a profile saved here never meets another
		// test's.
		HomeActivity home = register("13900070201");
		InformationActivity info = open(home);
		((EditText) info.findViewById(R.id.editUsername)).setText("小明");
		info.findViewById(R.id.btnFeMale).performClick();
		pickBirthday(info, 1992, 3, 7);
		// Index 10 comes back as a, so tapping 1, 10 and 3 stores the tags as 1a3.
		tapTags(info, 1, 10, 3);
		// The bytes returned are the crop's output, not the camera's photo, so the avatar check
		// below shows that the cropped image is what gets uploaded.
		byte[] photo = takePhotoAndCrop(info);
		save(info);

		// Clearing the stored user makes the next login rebuild the profile from the server's
		// answer rather than from what this screen left on the device.
		UsersUtil.cleanUserInfo(app);
		home = login("13900070201", NEW_PASSWORD);
		UserInfo user = UsersUtil.getUserInfo(home);
		assertEquals("小明", user.mNickName);
		// Checking btnFeMale stores gender 1.
		assertEquals("1", user.mGender);
		// The birthday is year, dash, space, two-digit month, dash, space, two-digit day, so 1992,
		// 3, 7 reads 1992- 03- 07.
		assertEquals("1992- 03- 07", user.mBirthday);
		assertEquals("1a3", user.mTag);
		assertArrayEquals(photo, fetch(user.mAvatar));
		// A second open must fill every field from the reloaded profile.
		info = open(home);
		assertEquals("小明", ((EditText) info.findViewById(R.id.editUsername)).getText().toString());
		assertTrue(((RadioButton) info.findViewById(R.id.btnFeMale)).isChecked());
		assertEquals("1992- 03- 07", ((TextView) info.findViewById(R.id.tvDate)).getText().toString());
		assertEquals("1a3", ((ChecksView) info.findViewById(R.id.checksLabel)).getTags());
	}

	@Test
	public void voiceIntroductionIsAnMp3OfTheRecordingPlayedAndUploaded() throws Exception {
		HomeActivity home = register("13900070202");
		InformationActivity info = open(home);
		ToggleButton play = (ToggleButton) info.findViewById(R.id.togglePlay);
		// Play stays disabled until a recording exists.
		assertFalse(play.isEnabled());

		final int samples = 16000; // one second, after the 1600 samples the recorder drops
		// Counts the samples handed to the recorder so far; the source below and the polling loop
		// further down share it.
		final AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// At most 1600 + 16000 = 17600 samples are handed out in all, and every later read
				// returns 0; n is the smaller of the requested size and what remains.
				int n = Math.min(size, 1600 + samples - fed.get());
				for (int i = 0; i < n; i++) {
					// A 440 Hz sine at 16 kHz with amplitude 8000; using fed plus i as the sample
					// position keeps the phase continuous across reads.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (fed.get() + i) / 16000));
				}
				fed.addAndGet(n);
				return n;
			}
		});
		View record = info.findViewById(R.id.toggleRecord);
		record.performClick();
		// Polls every 10 ms, for at most 10 seconds, until all samples are consumed; if the limit
		// passes, recording is stopped anyway and the frame count below fails.
		long end = System.currentTimeMillis() + 10000;
		while (fed.get() < 1600 + samples && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The second click stops recording, which leaves the MP3 at introductionPath.
		record.performClick();

		File mp3 = new File(ReflectionHelpers.<String>getField(info, "introductionPath"));
		// The file name ends with the MD5 of the user id followed by introduction.mp3.
		assertTrue(mp3.getPath().endsWith(UsersUtil.stringToMD5(UsersUtil.getUid(info)) + "introduction.mp3"));
		// mp3Frames fails on any byte that is not part of a frame. With 16000 samples the count
		// must be 28 to 31: 27 frames hold only 15552 samples, 28 hold 16128, and 32 would pass
		// 16000 + 2304.
		int frames = mp3Frames(Files.readAllBytes(mp3.toPath()));
		// 576 samples a frame; the encoder's delay (1105 samples) and the last frame's padding add
		// up to four more
		assertTrue(frames + " frames", frames * 576 >= samples && frames * 576 <= samples + 4 * 576);

		assertTrue(play.isEnabled());
		play.performClick();
		// The MediaPlayer sits two fields deep: the activity's mPlayer object, then that object's
		// own mPlayer.
		MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(info, "mPlayer"), "mPlayer");
		assertTrue(player.isPlaying());
		// The shadow records the player's data source, which must be the MP3 path.
		assertEquals(DataSource.toDataSource(mp3.getPath()), shadowOf(player).getDataSource());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(play.isChecked());

		((EditText) info.findViewById(R.id.editUsername)).setText("小刚");
		// an upload that fails (the session has ended) closes the progress; the next save sends it
		UserInfo user = UsersUtil.getUserInfo(info);
		// The real token is kept so it can be restored after the forced failure.
		String token = user.mAccessToken;
		// A token the server rejects makes the save's upload fail.
		user.setAccessToken("ended");
		ShadowToast.reset();
		info.findViewById(R.id.btnSave).performClick();
		assertEquals("保存失败", toast());
		// The progress dialog lives in a static field of Tips.MyProgress and must be hidden once
		// the failure toast has shown.
		assertFalse(ReflectionHelpers.<Dialog>getStaticField(Tips.MyProgress.class, "mCtDialog").isShowing());
		user.setAccessToken(token);
		// With the token restored, the same save succeeds and sends the introduction that failed
		// before.
		save(info);
		String address = UsersUtil.getUserInfo(info).mIntroduction;
		assertTrue(address, address.startsWith("http://files.example/"));
		// The server must hold the MP3 byte for byte.
		assertArrayEquals(Files.readAllBytes(mp3.toPath()), fetch(address));
		UsersUtil.cleanUserInfo(app);
		// After local data is cleared, a fresh login must bring back the same address from the
		// server.
		assertEquals(address, UsersUtil.getUserInfo(login("13900070202", NEW_PASSWORD)).mIntroduction);
	}

	@Test
	public void nicknameTagsHeadsAndPickersKeepTheirRules() {
		HomeActivity home = register("13900070203");
		InformationActivity info = open(home);
		// Drains what register and open started, so the album request below is the first start
		// read.
		forgetStarted();
		EditText name = (EditText) info.findViewById(R.id.editUsername);

		// an empty nickname is refused before anything is sent
		name.setText("  ");
		// A nickname of two spaces counts as empty. The toast is read at once because the check
		// comes before anything is sent.
		info.findViewById(R.id.btnSave).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("小红");

		// three tags at most: a fourth drops the oldest; a tapped tag is dropped again
		tapTags(info, 0, 1, 2, 3);
		ChecksView tags = (ChecksView) info.findViewById(R.id.checksLabel);
		// Tapping 0, 1, 2 and 3 leaves 123, because the fourth tap pushed out 0, the oldest.
		assertEquals("123", tags.getTags());
		tapTags(info, 2);
		// Tapping 2 again removes it, leaving 13.
		assertEquals("13", tags.getTags());

		// the change-head screen: back returns to the profile; a default head is kept as its number
		TextView title = (TextView) info.findViewById(R.id.tvTitle);
		info.findViewById(R.id.imgHead).performClick();
		assertEquals("更换头像", title.getText().toString());
		info.findViewById(R.id.tvBack).performClick();
		assertEquals("个人资料", title.getText().toString());
		// Back on the change-head screen returns to the profile instead of finishing the activity.
		assertFalse(info.isFinishing());
		info.findViewById(R.id.imgHead).performClick();
		info.findViewById(R.id.imgDefaultHead2).performClick();
		// Choosing a default head hides the change-head layout; the save at the end stores it as
		// 2.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.layoutChangeHead).getVisibility());

		// album: nothing picked, nothing cropped; a picked image is cropped to 150x150
		info.findViewById(R.id.imgAlbum).performClick();
		IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(1, album.requestCode);
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		// A cancelled pick must start no crop.
		shadowOf(info).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked image's address is handed on unchanged as the crop's data.
		shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		assertEquals(150, crop.intent.getIntExtra("outputX", 0));
		// a cancelled crop keeps the default head
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

		// the date picker: the day wheel follows the month; back leaves the birthday
		TextView date = (TextView) info.findViewById(R.id.tvDate);
		date.performClick();
		WheelMainActivity picker = next(WheelMainActivity.class);
		WheelView year = (WheelView) picker.findViewById(R.id.wheel_year);
		WheelView month = (WheelView) picker.findViewById(R.id.wheel_month);
		WheelView day = (WheelView) picker.findViewById(R.id.wheel_day);
		// Year items count from 1900, so item 100 is 2000, and month item 1 is February: 29 days
		// in 2000, a leap year, and 28 in 2001.
		year.setCurrentItem(2000 - 1900);
		month.setCurrentItem(1);
		assertEquals(29, day.getAdapter().getItemsCount());
		year.setCurrentItem(2001 - 1900);
		assertEquals(28, day.getAdapter().getItemsCount());
		// Month item 3 is April, which has 30 days.
		month.setCurrentItem(3);
		assertEquals(30, day.getAdapter().getItemsCount());
		picker.onBackPressed();
		// Back sets no result intent, and passing a cancel on to the profile leaves the birthday
		// at its default.
		assertNull(shadowOf(picker).getResultIntent());
		shadowOf(info).receiveResult(picker.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals("1990- 01- 01", date.getText().toString());

		save(info);
		UserInfo user = UsersUtil.getUserInfo(info);
		// The default head is stored as its number; the cancelled crop did not replace it.
		assertEquals("2", user.mAvatar);
		assertEquals("13", user.mTag);
		assertEquals("小红", user.mNickName);
	}

	/** Opens the profile from Home's menu. */
	private InformationActivity open(HomeActivity home) {
		home.findViewById(R.id.btnMenu).performClick();
		home.findViewById(R.id.layoutHead).performClick();
		return next(InformationActivity.class);
	}

	/** Saves and waits for the server's answer. */
	private void save(InformationActivity info) {
		// Resetting first makes sure the toast read belongs to this save and not to an earlier
		// one.
		ShadowToast.reset();
		info.findViewById(R.id.btnSave).performClick();
		assertEquals("保存成功", toast());
	}

	/**
	 * Year items count from 1900, and month and day items from 0, so 1992, 3, 7 selects items 92,
	 * 2 and 6.
	 */
	private void pickBirthday(InformationActivity info, int y, int m, int d) {
		info.findViewById(R.id.tvDate).performClick();
		WheelMainActivity picker = next(WheelMainActivity.class);
		((WheelView) picker.findViewById(R.id.wheel_year)).setCurrentItem(y - 1900);
		((WheelView) picker.findViewById(R.id.wheel_month)).setCurrentItem(m - 1);
		((WheelView) picker.findViewById(R.id.wheel_day)).setCurrentItem(d - 1);
		picker.findViewById(R.id.wheel_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not deliver a finished activity's result by itself, so the picker's
		// result is passed to the profile here.
		shadowOf(info).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(String.format("%d- %02d- %02d", y, m, d),
				((TextView) info.findViewById(R.id.tvDate)).getText().toString());
	}

	/** Taps the tags with these indexes (row by row, three a row), once drawn. */
	private void tapTags(InformationActivity info, int... indexes) {
		ChecksView tags = (ChecksView) info.findViewById(R.id.checksLabel);
		// Drawing onto an off-screen bitmap the size of the view comes before reading mRectList,
		// the cell rectangles the taps aim at.
		tags.draw(new Canvas(Bitmap.createBitmap(tags.getWidth(), tags.getHeight(), Bitmap.Config.ARGB_8888)));
		List<Rect> cells = ReflectionHelpers.getField(tags, "mRectList");
		for (int index : indexes) {
			Rect cell = cells.get(index);
			long t = SystemClock.uptimeMillis();
			// A down and an up at the cell's centre, 50 ms apart, make one tap on that cell.
			tags.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.centerX(), cell.centerY(), 0));
			tags.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY(), 0));
		}
	}

	/** The camera writes a photo where it was asked to, the crop writes its result; returns the result. */
	private byte[] takePhotoAndCrop(InformationActivity info) throws IOException {
		// Registers MediaStoreStandIn for the media store authority, so the camera request can be
		// given a content address.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		info.findViewById(R.id.imgHead).performClick();
		info.findViewById(R.id.imgPhoto).performClick();
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is handed a content address, not a file path.
		assertEquals("content", camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme());
		// the camera writes the photo to the file behind that address
		writeJpeg(new FileOutputStream(ReplaceImageByCrop.in_uri.getPath()), 0xff0000);
		// The camera's result carries no intent; the screen must go on to the crop by itself.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		// The crop works on the same file the camera was given.
		assertEquals(ReplaceImageByCrop.in_uri, crop.intent.getData());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop's output is written green, unlike the red photo, so the bytes returned are
		// recognisably the crop's.
		writeJpeg(new FileOutputStream(out.getPath()), 0x00ff00);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.layoutChangeHead).getVisibility());
		// Drains the camera and crop requests, so later reads see only new starts.
		forgetStarted();
		return Files.readAllBytes(new File(out.getPath()).toPath());
	}

	/**
	 * The device's media store, as far as a camera request of an app made for Android 5 needs it:
	 * the platform has it scan the photo's file (scan_file) and sends the camera the content
	 * address it gives for that file.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Counts calls, so each scanned file gets a new number, starting at 1.
		 */
		private int scanned;

		/**
		 * Ignores method, arg and extras, and answers every call with a new content address under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + ++scanned));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Only call is used; the other operations do nothing and return null or 0.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Forgets the activities started so far: the next ones are those started from here on. */
	private void forgetStarted() {
		// Each call removes one queued start, so the empty loops run until both queues are empty.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		while (shadowOf(app).getNextStartedActivityForResult() != null) {
		}
	}

	/**
	 * Writes a 150x150 JPEG of a single colour and closes the stream, so each call needs a stream
	 * of its own.
	 */
	private static void writeJpeg(OutputStream out, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 150; x++) {
			for (int y = 0; y < 150; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "jpg", out);
		out.close();
	}

	/** Checks that the file is MP3 frames, each MPEG-2 layer III at 16 kHz, mono, and counts them. */
	private static int mp3Frames(byte[] mp3) {
		// Each pass reads a four-byte header big-endian, checks its fields and jumps ahead by that
		// frame's length.
		int frames = 0;
		int at = 0;
		while (at < mp3.length) {
			int h = ((mp3[at] & 0xff) << 24) | ((mp3[at + 1] & 0xff) << 16) | ((mp3[at + 2] & 0xff) << 8)
					| (mp3[at + 3] & 0xff);
			// The top 15 bits hold the 11 sync bits, the version and the layer.
			assertEquals("frame " + frames + ": sync, MPEG-2, layer III", 0x7ff9, h >>> 17);
			// Bits 10 and 11 are the sample-rate index, where 2 means 16 kHz for MPEG-2; bits 6
			// and 7 below are the channel mode.
			assertEquals("16 kHz", 2, (h >>> 10) & 3);
			assertEquals("mono", 3, (h >>> 6) & 3);
			// Frame length in bytes is 72 × bitrate / sample rate plus the padding bit. At index 8
			// (64 kbps) that is 72 × 64000 / 16000 = 288 bytes, or 289 when bit 9 is set.
			at += 72 * KBPS[(h >>> 12) & 15] * 1000 / 16000 + ((h >>> 9) & 1);
			frames++;
		}
		// The frames must end exactly at the end of the file, so no trailing tag or partial frame
		// is allowed.
		assertEquals(mp3.length, at);
		return frames;
	}

	private static byte[] fetch(String address) throws IOException {
		InputStream in = new URL(address).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1 (or 0) and keeps the whole body in memory.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
