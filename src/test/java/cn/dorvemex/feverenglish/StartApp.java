/*
 * Finds the launcher activity through the package manager instead of naming it, so whatever the
 * manifest declares is used. The activity is built through its full lifecycle, and the main looper
 * is idled so work posted during startup runs before drawing. The decor view is then drawn into a
 * bitmap of its laid-out size and saved as a PNG, which needs native graphics mode to hold real
 * pixels.
 */
package cn.dorvemex.feverenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The start (mvn -Pstart test): does the host's part — the server stand-in, the media player's
 * media info — then launches the manifest's MAIN/LAUNCHER activity, writes its window to
 * target/screens/start.png and prints the activity shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		// Every media source reports a duration of 1000 ms and no preparation delay, so players
		// prepare at once on any data source.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Only the first matching activity is used, and get(0) throws if the manifest declares
		// none.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// Idling runs the main-thread tasks queued during startup, so the drawn window shows their
		// effect.
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after layout, which setup and idle have already
		// produced.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screens/start.png");
		// The screens folder is created first so the FileOutputStream can open the file.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Shown: " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
	}
}
