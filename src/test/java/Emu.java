import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real CMIDlet in this JVM (one emulator per JVM) and drives BattleCanvas frame by frame.
 * The emulator's display component ignores repaint requests, so the game's own run() thread never
 * paints; every frame is a paint() called here into a 176x220 off-screen Image.
 * Keys and taps go through the emulator's DisplayAccess and are waited for before the next frame.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    private static Common common;
    private static Image screen;
    private static BattleCanvas game;

    /** Sets up the emulator once, (re)starts the MIDlet if it is not running, and reboots the game (screen 0). */
    static BattleCanvas start() {
        if (common == null) {
            common = new Common(new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent() {
                    public void repaintRequest(int x, int y, int w, int h) {
                    }
                };
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "CMIDlet")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            screen = Image.createImage(176, 220);
        }
        if (!(MIDletBridge.getCurrentMIDlet() instanceof CMIDlet)) {
            common.initMIDlet(true);
        }
        sync();
        game = (BattleCanvas) CMIDlet.display.getCurrent();
        BattleCanvas.screenState = 0;
        set("loadStepIndex", 0);
        return game;
    }

    /** start(), then frames until the main menu takes keys. */
    static void menu() {
        start();
        until(Emu::onMenu, 100);
    }

    static boolean onMenu() {
        return BattleCanvas.screenState == 5 && get("menuReady") == 1;
    }

    /** On the main menu: right until entry i (0 story .. 6 exit) is selected. */
    static void select(int i) {
        for (int n = 0; n < 7 && get("mainMenuCursor") != i; n++) {
            press(RIGHT);
        }
    }

    /** On the main menu: select(i), then fire. */
    static void open(int i) {
        select(i);
        press(FIRE);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(screen.getGraphics());
        }
    }

    /** Advances frames until cond holds; fails after maxFrames. */
    static void until(BooleanSupplier cond, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (cond.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        Assert.assertTrue("not reached in " + maxFrames + " frames, screen " + BattleCanvas.screenState, cond.getAsBoolean());
    }

    /** keyPressed, a frame, keyReleased, a frame. */
    static void press(int keyCode) {
        key(keyCode, true);
        frames(1);
        key(keyCode, false);
        frames(1);
    }

    /** keyPressed (down) or keyReleased, delivered before the next frame; holds a key across frames. */
    static void key(int keyCode, boolean down) {
        if (down) {
            display().keyPressed(keyCode);
        } else {
            display().keyReleased(keyCode);
        }
        sync();
    }

    /** pointerPressed, a frame, pointerReleased, a frame (canvas coordinates). */
    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sync();
        frames(1);
        display().pointerReleased(x, y);
        sync();
        frames(1);
    }

    /** Colour 0xRRGGBB of the last frame at (x, y). */
    static int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** A private BattleCanvas field (static or of the running canvas) as an int; booleans give 0/1. */
    static int get(String name) {
        try {
            Object v = field(name).get(game);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int value) {
        try {
            Field f = field(name);
            if (f.getType() == boolean.class) {
                f.setBoolean(game, value != 0);
            } else if (f.getType() == byte.class) {
                f.setByte(game, (byte) value);
            } else {
                f.setInt(game, value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the emulator's event thread has delivered everything queued so far. */
    private static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        CMIDlet.display.callSerially(done::countDown);
        try {
            Assert.assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
