package com.renrarel.screenlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneEncoder.class)
public class StreamerTest {

    @Test
    public void failingAttachEndsTheStreamWithCodecAndSurfaceReleased() throws Exception {
        Exception refused = new Exception("no capture");
        int[] attached = new int[2];
        Surface[] surface = new Surface[1];
        Streamer.Source source = new Streamer.Source() {
            public int[] realSize() {
                return new int[]{320, 470};
            }

            public void attach(int width, int height, Surface s) throws Exception {
                attached[0] = width;
                attached[1] = height;
                surface[0] = s;
                throw refused;
            }

            public void detach() {}
        };
        List<String> status = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0);
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket socket = server.accept()) {
            new Streamer(source, 1280, 6000000, 60, status::add).stream(socket);
            fail("the stream went on without a capture");
        } catch (Exception e) {
            assertSame(refused, e);
        }
        // Not scaled, as the longer side is within 1280, but cut to multiples of 8.
        assertArrayEquals(new int[]{320, 464}, attached);
        assertEquals(List.of(), status);
        assertFalse(surface[0].isValid());
        // A codec left running keeps feeding its frames.
        for (int i = 0; i < 50 && encoderRunning(); i++) Thread.sleep(20);
        assertFalse(encoderRunning());
    }

    private static boolean encoderRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("phone-encoder"));
    }
}
