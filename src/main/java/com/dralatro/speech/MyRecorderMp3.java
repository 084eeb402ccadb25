/*
 * Recorder that routes captured samples to the native MP3 encoder, which is set up at construction
 * and destroyed on release, both keyed by this object's hashCode.
 */
package com.dralatro.speech;

import com.dralatro.lame.Encode;

public class MyRecorderMp3 extends MyRecorderWav {

    public MyRecorderMp3() {
        super(TYPE_MP3);
        Encode.init(hashCode(), CHANNELS, SAMPLE_RATE, BITRATE, 3, 2);
    }

    public void stop() {
        super.stop();
        // Runs only after super.stop has joined the capture thread, so no encodeData call from
        // that thread can come after it.
        Encode.encodeData(null, 0);
    }

    public void release() {
        super.release();
        Encode.destroy(hashCode());
    }
}
