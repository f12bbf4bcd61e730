/*
 * Gives the tests one handle per running SkyWeather MIDlet: its Display for what is shown, and its
 * DisplayAccess for sending keys, pointer events and commands. The first start also spawns the
 * weather server as a child JVM and sets the JVM-wide proxy properties, which later starts reuse.
 * Input methods end in settle, which waits for the display's serial queue. loaded and waitFor poll
 * instead, for changes made on other threads, such as a network load or an alert timing out.
 */
package com.example.skyweather;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

/**
 * SkyWeather started as MicroEmulator's Headless starts it, on a new in-memory record store, with
 * the weather stand-in of stubs/ as the JVM's HTTP proxy. Keys and commands go through the
 * emulator's display, as the phone's keypad and soft keys send them.
 */
class Phone {
    /**
     * Static so that one server process serves every test in the JVM; it stays null until the
     * first start, and a shutdown hook kills the process.
     */
    private static Process service;

    final MIDlet midlet;
    final Display display;
    final DisplayAccess access;

    /**
     * synchronized so that two starts can't both find no server and spawn two.
     */
    static synchronized Phone start() throws Exception {
        boolean first = service == null;
        if (first) {
            System.setProperty("java.awt.headless", "true");
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                // Port 0 lets the OS choose a free port, which is released here for the server to
                // bind.
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            service = new ProcessBuilder(java, "stubs/WeatherServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
            // Blocks until the server prints its first line; with stderr merged, a failed start
            // becomes this line and the exception's message.
            String ready = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            if (ready == null || !ready.startsWith("Weather stand-in")) throw new IllegalStateException(ready);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // Kept so that started waits for a new MIDlet rather than the one still registered.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Memory RMS gives each start an empty record store. The system class loader makes the
        // MIDlet's class the same WeatherMIDlet that the cast in started expects.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", WeatherMIDlet.class.getName()});
        if (first) {
            // What the emulator's launcher lists for the suite jar's MIDlet-1, so that Start runs it again.
            Launcher.addMIDletEntry(new MIDletEntry("SkyWeather", WeatherMIDlet.class));
        }
        return started(before);
    }

    /** The WeatherMIDlet that the emulator runs once it shows something, other than the one before. */
    static Phone started(MIDlet before) {
        // A displayed screen is required too, so the MIDlet has set its first screen before any
        // test uses it.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WeatherMIDlet && MIDletBridge.getCurrentMIDlet() != before
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        return new Phone((WeatherMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    Phone(MIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Exit, then Start in the emulator's launcher: the same record store, a new MIDlet. */
    Phone restart() {
        command("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        new Phone(launcher).command("Start");
        // Passing the old MIDlet makes started wait for the new instance.
        return started(midlet);
    }

    Displayable current() {
        settle();
        return display.getCurrent();
    }

    /** Waits until the display has handled every event sent before. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opening means they are
        // handled. After two seconds the wait ends anyway, and its result is not checked.
        display.callSerially(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    void key(int keyCode) {
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        settle();
    }

    void gameKey(int action) {
        // Maps a game action to this canvas's own key code; the current screen must be a Canvas.
        key(((Canvas) current()).getKeyCode(action));
    }

    void command(String label) {
        Displayable shown = current();
        // Looks up the soft-key command by label among the current screen's commands and fires the
        // first match for that displayable.
        for (Object item : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) item).getCommand();
            if (command.getLabel().equals(label)) {
                access.commandAction(command, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    Screen screen() {
        // Sized to the current displayable; painting into it records what the app draws.
        Screen screen = new Screen(access.getCurrent().getWidth(), access.getCurrent().getHeight());
        access.paint(screen);
        return screen;
    }

    /** The Today screen once the running load has ended, Updated or Offline. */
    Screen loaded() {
        waitFor(() -> {
            Map<String, int[]> texts = screen().texts;
            // A load that is still running paints neither word.
            return texts.containsKey("Updated") || texts.containsKey("Offline");
        });
        return screen();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 seconds, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Notes what a paint draws: each text with its y on screen and its colour, each image, the scroll bar. */
    static class Screen extends J2SEDisplayGraphics {
        /**
         * Keyed by text, holding y and colour; a text drawn twice keeps its last place, and the
         * map keeps the order of first drawing.
         */
        final Map<String, int[]> texts = new LinkedHashMap<>();
        final List<Image> images = new ArrayList<>();
        int scrollBarY = -1;

        Screen(int width, int height) {
            super(clipped(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).createGraphics(), width, height), null);
        }

        private static Graphics2D clipped(Graphics2D graphics, int width, int height) {
            graphics.setClip(0, 0, width, height);
            return graphics;
        }

        int y(String text) {
            return texts.get(text)[0];
        }

        public void drawString(String text, int x, int y, int anchor) {
            // Adding the translate gives the y on screen, so a text drawn at 10 under a translate
            // of 28 is noted at 38.
            texts.put(text, new int[] {y + getTranslateY(), getColor()});
            super.drawString(text, x, y, anchor);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.add(image);
            super.drawImage(image, x, y, anchor);
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            // Any round rectangle exactly 5 pixels wide is taken as the scroll bar's thumb; the
            // last one painted wins.
            if (width == 5) scrollBarY = y + getTranslateY();
            super.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }
}
