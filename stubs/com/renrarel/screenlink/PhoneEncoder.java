/*
 * Stand-in for the phone's H.264 encoder fed by its display. Robolectric's MediaCodec gives no
 * input surface and never yields output for surface input. This shadow gives a Surface and, once
 * started, queues one frame every 1/fps seconds (the first flagged as codec config), holding its
 * presentation time in microseconds; Robolectric's default codec copies each to the output.
 */
package com.renrarel.screenlink;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class PhoneEncoder extends ShadowMediaCodec {
    private volatile boolean running;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        long periodUs = 1_000_000L / getInputFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
        running = true;
        new Thread(() -> {
            for (long pts = 0; running; pts += periodUs) {
                int index = native_dequeueInputBuffer(periodUs);
                if (index < 0) continue;
                getBuffer(true, index).putLong(0, pts);
                native_queueInputBuffer(index, 0, Long.BYTES, pts,
                        pts == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                try {
                    Thread.sleep(periodUs / 1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "phone-encoder").start();
    }

    @Implementation
    protected void native_stop() {
        running = false;
    }

    @Implementation
    protected void native_release() {
        running = false;
    }
}
