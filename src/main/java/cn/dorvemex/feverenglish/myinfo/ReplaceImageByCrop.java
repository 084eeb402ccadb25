/*
 * Starts the system picker, camera or crop activity for a new head image, each with its own
 * request code so the caller's onActivityResult can tell the results apart. The camera writes to
 * in_uri and the crop to out_uri, both fixed files in the data folder, so each new shot or crop
 * replaces the last one.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.dorvemex.feverenglish.MyFactory;

import java.io.File;

/**
 * Avatar from the album or the camera, then cropped by the system's crop activity. Results come
 * back to the activity's onActivityResult: 1 album (data's Uri), 2 camera (photo in in_uri),
 * 3 crop (image in out_uri).
 */
public class ReplaceImageByCrop {
	/**
	 * Set once when the class loads, which also creates the data folder through getApPath.
	 */
	public static Uri in_uri = Uri.fromFile(new File(MyFactory.getApPath() + "camera.jpg"));
	public static Uri out_uri = Uri.fromFile(new File(MyFactory.getApPath() + "crop.jpg"));

	public static class CallAlbum {
		public static void startForResult(Activity activity) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activity.startActivityForResult(intent, 1);
		}
	}

	public static class CallCamera {
		public static void startForResult(Activity activity) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, in_uri);
			activity.startActivityForResult(intent, 2);
		}
	}

	/** Asks for a width x height crop of uri, written as JPEG to out_uri. */
	public static void startCrop(Activity activity, Uri uri, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect and output both use width and height, so the result is exactly that size, e.g.
		// 200 by 200 for a square head.
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		// No bitmap comes back in the result intent; the image is read from out_uri instead.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out_uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, 3);
	}
}
