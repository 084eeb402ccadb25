/*
 * Opens the camera in onResume and releases it in onPause. The preview is attached to a
 * SurfaceView once the surface exists, and frames are requested one at a time. Each frame goes
 * through decode with ZXing and fixed hints; a miss requests the next frame, and a hit returns the
 * text and finishes. mHasSurface and mCamera together decide when startPreview can attach the
 * display, so whichever of the surface and the camera comes second triggers it.
 */
package cn.zallavel.zxing.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a book's barcode: the camera's preview frames are decoded until one holds a code, which
 * is returned as extra "result" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	/**
	 * Shared by every decode; filled once in the static block and only read afterwards.
	 */
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	static {
		// book barcodes: ISBNs are EAN-13
		HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.CODE_128));
		// Makes the reader spend more time on each frame for better accuracy.
		HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	private Camera mCamera = null;
	private SurfaceHolder mHolder;
	private boolean mHasSurface = false;
	/**
	 * Read from the preview size on each onResume; decode needs it because a frame is only bytes.
	 */
	private int mFrameWidth;
	private int mFrameHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the camera's frames are landscape: so is the screen, and a barcode across it is across the frame
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.capture_activity);
		((TextView) findViewById(R.id.capture_tip)).setText(Tips.OtherTips.TIP_SCAN_BAR_CODE);
		mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Throws RuntimeException when the camera is in use or cannot be opened; the activity
			// then finishes.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not available", e);
			finish();
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		// Continuous focus is set only where the camera lists it; otherwise its default focus mode
		// stays.
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(params);
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mFrameWidth = size.width;
		mFrameHeight = size.height;
		startPreview();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before stopping so that no frame is delivered to a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	/** Frames come once a surface shows the preview; each one is asked for by a one-shot callback. */
	private void startPreview() {
		// Without a surface the preview runs with no display; surfaceCreated restarts it with one.
		if (mHasSurface) {
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				Log.e(TAG, "setPreviewDisplay", e);
			}
		}
		// A one-shot callback delivers only the next frame, so onPreviewFrame has to ask again;
		// decoding thus sets the pace.
		mCamera.setOneShotPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			// Stopped so that startPreview can attach the new surface and start again.
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Later startPreview calls skip the display until a new surface exists.
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Runs on the thread that opened the camera, here the main thread.
		String text = decode(data, mFrameWidth, mFrameHeight);
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} else if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Decodes a barcode from an NV21 (or any Y-plane-first) frame of width x height; null when the
	 * frame holds none.
	 */
	public static String decode(byte[] data, int width, int height) {
		// The crop is the whole frame from 0, 0, not mirrored; only the luminance bytes, the first
		// width x height, are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			// HybridBinarizer turns luminance into black and white; MultiFormatReader then tries
			// only the formats listed in HINTS.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS)
					.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
