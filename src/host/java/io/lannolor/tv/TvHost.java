/*
 * The app's host on this machine: Robolectric stands in for the TV. It runs MainActivity on a
 * 960x540 landscape television screen and does the device's part and no more: a SurfaceView
 * holder with a (not valid) Surface, a DNS-SD network that reports the Mac given with
 * -Dmac=HOST:PORT, time that moves in step with real time, and a remote read from standard input,
 * one command a line:
 *   NAME          a key as KeyEvent names it without KEYCODE_ (DPAD_UP, BACK, MENU, 5 …)
 *   hold NAME N   the key held for N repeats
 *   tap X Y       a touch at X,Y
 *   wait S        S seconds pass
 *   stop, start   the app leaves the screen and comes back
 *   quit          the end, as is the end of input
 * After each command the screen is saved to target/tv.png. It ends when the app finishes.
 */
package io.lannolor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = TvHost.DeviceSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    private static final String END = "\u0000";
    private static final String MAC = System.getProperty("mac", "127.0.0.1:8765");

    /** A device's SurfaceView holder hands out a Surface; with no video output it is not valid. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();
            { surface.release(); }
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(TvHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private long clock;
    private final List<NsdManager.DiscoveryListener> answered = new ArrayList<>();

    @Test public void host() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (IOException ignored) {
            }
            commands.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        clock = System.nanoTime();
        pass(0);
        System.out.println("started: " + save());
        while (!controller.get().isFinishing()) {
            String command = commands.poll(10, TimeUnit.MILLISECONDS);
            pass(0);
            if (command == null || command.isEmpty()) continue;
            if (command.equals(END) || command.equals("quit")) break;
            String done;
            try {
                done = run(command.split("\\s+"));
            } catch (RuntimeException e) {
                done = "not understood (" + e.getMessage() + ")";
            }
            pass(200);
            System.out.println(command + ": " + done + (controller.get().isFinishing() ? ", the app finished" : ", " + save()));
        }
        if (!controller.get().isFinishing()) controller.pause().stop();
        controller.destroy();
    }

    private String run(String[] words) {
        MainActivity activity = controller.get();
        switch (words[0]) {
            case "hold":
                key(words[1], Integer.parseInt(words[2]));
                return "held";
            case "tap":
                float x = Float.parseFloat(words[1]), y = Float.parseFloat(words[2]);
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
                return "tapped";
            case "wait":
                pass(Math.round(Double.parseDouble(words[1]) * 1000));
                return "waited";
            case "stop":
                controller.pause().stop();
                return "stopped";
            case "start":
                controller.restart().resume();
                return "started";
            default:
                key(words[0], 0);
                return "pressed";
        }
    }

    private void key(String name, int repeats) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + name);
        long down = SystemClock.uptimeMillis();
        MainActivity activity = controller.get();
        for (int repeat = 0; repeat <= repeats; repeat++) {
            if (repeat > 0) pass(50);
            activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat));
        }
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** Lets at least ms of real time pass, moving the app's clock along with it. */
    private void pass(long ms) {
        long until = System.nanoTime() + ms * 1_000_000;
        do {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            answerDiscovery(controller.get().getSystemService(NsdManager.class), MAC, answered);
            try {
                Thread.sleep(Math.max(0, Math.min(10, (until - System.nanoTime()) / 1_000_000)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < until);
    }

    /** The network's part of DNS-SD: each new browse finds one service, resolved to mac. */
    static void answerDiscovery(NsdManager manager, String mac, List<NsdManager.DiscoveryListener> answered) {
        List<NsdManager.DiscoveryListener> browsing = shadowOf(manager).getDiscoveryListeners("_lannolor._tcp");
        if (browsing != null) for (NsdManager.DiscoveryListener listener : browsing) {
            if (answered.contains(listener)) continue;
            answered.add(listener);
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("Mac");
            found.setServiceType("_lannolor._tcp");
            listener.onServiceFound(found);
            shadowOf(Looper.getMainLooper()).idle();
            List<NsdManager.ResolveListener> resolving = shadowOf(manager).getResolveListeners(found);
            if (resolving != null) for (NsdManager.ResolveListener resolve : resolving) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName("Mac");
                try {
                    resolved.setHost(InetAddress.getByName(mac.split(":")[0]));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
                resolved.setPort(Integer.parseInt(mac.split(":")[1]));
                resolve.onServiceResolved(resolved);
            }
        }
    }

    private String save() {
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        controller.get().getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/tv.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return "screen not saved: " + e.getMessage();
        }
        return "screen in target/tv.png";
    }
}
