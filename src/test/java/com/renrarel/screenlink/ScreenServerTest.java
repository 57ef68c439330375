package com.renrarel.screenlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneEncoder.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenServerTest {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    @Before
    public void captureStdout() {
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    /** The only test that runs ScreenServer.main: its port is held for the rest of the JVM. */
    @Test
    public void streamsEachClientInTurnFromTheMirroredDisplay() throws Exception {
        PhoneServices.install();
        Thread server = new Thread(() -> {
            try {
                ScreenServer.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        awaitLines("ready", 1);
        assertTrue(log.toString().startsWith("info screen 1080x2400 fps 60 android 35\nready\n"));
        for (int client = 0; client < 2; client++) {
            try (Socket socket = new Socket("127.0.0.1", ScreenServer.PORT)) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(576, in.readInt());
                assertEquals(1280, in.readInt());
                for (int packet = 0; packet < 3; packet++) {
                    int length = in.readInt();
                    assertTrue(length > 0);
                    in.readFully(new byte[length]);
                }
            }
        }
        awaitLines("status stopped", 2);
        assertEquals(2, count("info capture: DisplayManager mirror"));
        assertEquals(2, count("status streaming 576x1280"));
    }

    @Test
    public void withoutTheMirrorFallsBackToSurfaceControlForGood() {
        // As before PhoneServices, which the other test installs for the rest of the JVM.
        ShadowServiceManager.setServiceAvailability(Context.DISPLAY_SERVICE, false);
        ScreenServer.DirectSource source = new ScreenServer.DirectSource();
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                source.attach(576, 1280, null);
                fail("no capture path exists under Robolectric");
            } catch (Exception expected) {
                // SurfaceControl's display methods are gone in API 35.
            }
        }
        assertEquals(1, log.toString().lines()
                .filter(l -> l.startsWith("info DisplayManager mirror not available")).count());
    }

    private long count(String line) {
        return log.toString().lines().filter(line::equals).count();
    }

    private void awaitLines(String line, int n) throws Exception {
        for (int i = 0; i < 100 && count(line) < n; i++) Thread.sleep(100);
        assertEquals(log.toString(), n, count(line));
    }
}
