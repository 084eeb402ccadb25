/*
 * Static native bindings to the mp3lame library, which is loaded once when this class initializes,
 * for encoding PCM samples or whole PCM files to MP3.
 */
package com.dralatro.lame;

public class Encode {

	static {
		System.loadLibrary("mp3lame");
	}

	public static native void init(int hashcode, int channel, int samplerate, int bitrate, int quality, int maker);

	public static native void setPath(String out);

	public static native int encodeData(short[] buffer, int bufferReadResult);

	public static native void destroy(int id);

	public static native int encodeFile(String pcmpath,  String mp3path);
}
