/*
 * Runs as its own process: main prepares a looper and an ActivityThread by reflection, reads the
 * default display's size and refresh rate through hidden display APIs, then serves one TCP client
 * at a time on the loopback port. Each client is streamed by Streamer from a single shared
 * DirectSource. DirectSource puts a capture surface on either a DisplayManager virtual display or
 * a SurfaceControl display, and main detaches it after every connection so the next client starts
 * with a new one. Progress and failures go to stdout as one-word-prefixed lines.
 */
package com.renrarel.screenlink;

import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Standalone screen server process.
 *
 * Captures the default display and streams it through Streamer to one
 * client at a time on a localhost TCP port.
 *
 * Lines printed on stdout:
 *   startup : info screen <w>x<h> fps <n> android <api>, then ready
 *   capture : info capture: ... (which capture path is in use)
 *   per-conn: status <state> | error <exception>
 */
public final class ScreenServer {

    public static final int PORT = 27185;

    /** Arguments: max size (default 1280), bit rate (default 6000000),
     * fps (0 or missing = the display's refresh rate). */
    public static void main(String[] args) throws Exception {
        // Arguments are positional. A non-numeric argument throws before anything is printed, so
        // "ready" never appears.
        int maxSize = args.length > 0 ? Integer.parseInt(args[0]) : 1280;
        int bitRate = args.length > 1 ? Integer.parseInt(args[1]) : 6000000;
        int fps = args.length > 2 ? Integer.parseInt(args[2]) : 0;

        prepareProcess();

        // Capture fps: the display's own refresh rate unless arg 3 sets one.
        if (fps <= 0) fps = displayRefreshRate();

        // One source serves every connection, so once it switches to SurfaceControl it stays there
        // for the life of the process.
        Streamer.Source source = new DirectSource();
        int[] size = source.realSize();
        System.out.println("info screen " + size[0] + "x" + size[1]
                + " fps " + fps
                + " android " + Build.VERSION.SDK_INT);

        // setReuseAddress is called before bind so a restarted server can take the port while the
        // old socket lingers. A backlog of 1 keeps few clients waiting while another streams.
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 1);
        // Printed only after bind succeeds, so a reader waiting for this line knows it can
        // connect.
        System.out.println("ready");

        // The loop is serial: accept is not called again until the current stream() returns or
        // throws.
        for (;;) {
            Socket s = ss.accept();
            try {
                s.setTcpNoDelay(true);        // no Nagle latency
                s.setSendBufferSize(65536);   // small send buffer = no pile-up => no lag
                new Streamer(source, maxSize, bitRate, fps,
                        st -> System.out.println("status " + st)).stream(s);
            } catch (Exception e) {
                // A failed connection is reported and the loop goes on to the next client.
                System.out.println("error " + e);
            } finally {
                source.detach(); // tear the capture down with this connection
                try { s.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** Set up a main looper and a current ActivityThread for this bare process. */
    private static void prepareProcess() {
        try {
            // This throws if the main looper already exists; both setup steps are best-effort and
            // ignore failure.
            Looper.prepareMainLooper();
        } catch (Throwable ignored) {}
        try {
            // Creates an ActivityThread and stores it in the static sCurrentActivityThread field,
            // so code that looks up the current thread finds one in this process.
            Class<?> at = Class.forName("android.app.ActivityThread");
            Constructor<?> ctor = at.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object thread = ctor.newInstance();
            Field f = at.getDeclaredField("sCurrentActivityThread");
            f.setAccessible(true);
            f.set(null, thread);
        } catch (Throwable ignored) {}
    }

    /** DisplayInfo of the default display, read through hidden APIs. */
    static Object displayInfo() throws Exception {
        Class<?> dmg = Class.forName("android.hardware.display.DisplayManagerGlobal");
        Object g = dmg.getMethod("getInstance").invoke(null);
        return dmg.getMethod("getDisplayInfo", int.class).invoke(g, Display.DEFAULT_DISPLAY);
    }

    /** The current mode's refresh rate, rounded and clamped to 30..120.
     * 60 when it can't be read. */
    private static int displayRefreshRate() {
        try {
            Object info = displayInfo();
            Object mode = info.getClass().getMethod("getMode").invoke(info);
            float hz = (Float) mode.getClass().getMethod("getRefreshRate").invoke(mode);
            // The rate is rounded, then clamped. For example, 59.94 Hz gives 60, 144 Hz gives 120
            // and 24 Hz gives 30.
            return Math.max(30, Math.min(120, Math.round(hz)));
        } catch (Throwable t) {
            return 60;
        }
    }

    /** Direct capture: a DisplayManager virtual display if it can be created,
     * otherwise a SurfaceControl display. */
    static final class DirectSource implements Streamer.Source {
        /**
         * vd belongs to the DisplayManager path and display to the SurfaceControl path. Because
         * attach calls detach first, at most one of them is set at a time.
         */
        private VirtualDisplay vd;
        private IBinder display;
        private boolean scMode; // true once SurfaceControl is in use — fixed for the process

        @Override
        public int[] realSize() {
            try {
                Object info = displayInfo();
                // Both fields are read by reflection. A failure becomes a RuntimeException, which
                // in main happens before the socket is bound.
                int w = info.getClass().getField("logicalWidth").getInt(info);
                int h = info.getClass().getField("logicalHeight").getInt(info);
                return new int[]{w, h};
            } catch (Exception e) {
                throw new RuntimeException("display size: " + e, e);
            }
        }

        @Override
        public void attach(int width, int height, Surface surface) throws Exception {
            // Releases any earlier display so a repeated attach doesn't leave an old capture
            // running.
            detach();
            if (!scMode) {
                // Try the DisplayManager mirroring path first; otherwise use SurfaceControl.
                try {
                    // Looks up a five-argument static createVirtualDisplay by reflection and
                    // invokes it with flags 0.
                    Method m = DisplayManager.class
                            .getMethod("createVirtualDisplay", String.class, int.class, int.class, int.class, Surface.class);
                    vd = (VirtualDisplay) m.invoke(null,
                            "ScreenLink", width, height,
                            0, surface);
                    System.out.println("info capture: DisplayManager mirror");
                    return;
                } catch (Throwable t) {
                    // One failed probe switches to SurfaceControl for the rest
                    // of the process, so say so.
                    System.out.println("info DisplayManager mirror not available ("
                            + t + "), using SurfaceControl");
                    // Setting scMode makes later attaches skip the probe and go straight to
                    // SurfaceControl.
                    scMode = true;
                }
            }
            // SurfaceControl path: mirror the default display's layer stack
            // onto a SurfaceControl display.
            int[] sz = realSize();
            Object info = displayInfo();
            int layerStack = info.getClass().getField("layerStack").getInt(info);

            Class<?> sc = Class.forName("android.view.SurfaceControl");
            // The secure flag is true below API 30, and also on API 30 unless the codename is "S".
            boolean secure = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.R
                            && !"S".equals(Build.VERSION.CODENAME));
            display = (IBinder) sc.getMethod("createDisplay", String.class, boolean.class)
                    .invoke(null, "ScreenLink", secure);
            // Surface, projection and layer stack are applied in one transaction. closeTransaction
            // runs in finally, so a failing call doesn't leave the transaction open.
            sc.getMethod("openTransaction").invoke(null);
            try {
                sc.getMethod("setDisplaySurface", IBinder.class, Surface.class)
                        .invoke(null, display, surface);
                // Maps the whole logical display onto the target size. For example, 1080x2400 is
                // scaled into a 576x1280 surface.
                sc.getMethod("setDisplayProjection", IBinder.class, int.class,
                                Rect.class, Rect.class)
                        .invoke(null, display, Surface.ROTATION_0,
                                new Rect(0, 0, sz[0], sz[1]),
                                new Rect(0, 0, width, height));
                sc.getMethod("setDisplayLayerStack", IBinder.class, int.class)
                        .invoke(null, display, layerStack);
            } finally {
                sc.getMethod("closeTransaction").invoke(null);
            }
            System.out.println("info capture: SurfaceControl");
        }

        @Override
        public void detach() {
            // Nulling each field after releasing it makes a second call do nothing. Errors from
            // destroyDisplay are ignored, so the teardown in main's finally block doesn't throw.
            if (vd != null) {
                vd.release();
                vd = null;
            }
            if (display != null) {
                try {
                    Class.forName("android.view.SurfaceControl").getMethod("destroyDisplay", IBinder.class)
                            .invoke(null, display);
                } catch (Throwable ignored) {}
                display = null;
            }
        }
    }
}
