/*
 * Drives the game's menus from boot through the shared emulator in Emu: the loading bar and cover,
 * cursor wrap, saving settings to the "FTG7" record store, help and about pages, the exit prompt,
 * a pause and resume, and taps used as keypad zones. Each test begins with Emu.start() or
 * Emu.menu(), which reboot the game to screen 0. Screens are checked through
 * BattleCanvas.screenState and pixels through Emu.rgb on the last painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private static int state() {
        return BattleCanvas.screenState;
    }

    @Test
    public void startShowsLoadingBarThenMenuOverCover() throws Exception {
        Emu.start();
        Emu.until(() -> state() == 3, 50);
        // until returns on the frame that switched to screen 3, so one more paint is needed before
        // pixels of that screen can be read.
        Emu.frames(1);
        assertEquals(0xFFFFFF, Emu.rgb(0, 112));
        assertEquals(0, Emu.rgb(0, 100));
        Emu.until(Emu::onMenu, 50);
        Emu.frames(1);
        int[] cover = new int[176 * 220];
        // The cover is read into a 176-wide array, so index 176 + 1 is pixel (1, 1) and 70 * 176 +
        // 88 is (88, 70), where the menu entry must be drawn over it.
        Image.createImage("/fengmian.png").getRGB(cover, 0, 176, 0, 0, 176, 220);
        assertEquals(cover[176 + 1] & 0xFFFFFF, Emu.rgb(1, 1));
        assertNotEquals(cover[70 * 176 + 88] & 0xFFFFFF, Emu.rgb(88, 70));
    }

    @Test
    public void mainMenuMovesWrapsAndOpens() {
        Emu.menu();
        // Starting at entry 0 makes the LEFT press wrap round to entry 6.
        Emu.select(0);
        int shown = Emu.rgb(88, 70);
        Emu.press(Emu.LEFT);
        assertEquals(6, Emu.get("mainMenuCursor"));
        assertNotEquals(shown, Emu.rgb(88, 70));
        Emu.press(Emu.RIGHT);
        assertEquals(0, Emu.get("mainMenuCursor"));
        // Keypad '4' and '6' move the cursor like LEFT and RIGHT.
        Emu.press('4');
        assertEquals(6, Emu.get("mainMenuCursor"));
        Emu.press('6');
        assertEquals(0, Emu.get("mainMenuCursor"));
        Emu.open(3);
        assertEquals(15, state());
        Emu.menu();
        Emu.select(5);
        // '5' opens the selected entry like FIRE, as the left soft key does below.
        Emu.press('5');
        assertEquals(5, BattleCanvas.gameMode);
        Emu.menu();
        Emu.select(4);
        Emu.press(Emu.SOFT_L);
        assertEquals(12, state());
        assertEquals(4, BattleCanvas.gameMode);
    }

    @Test
    public void settingsSaveSurviveRestartAndCancel() throws Exception {
        Emu.menu();
        Emu.open(3);
        // RIGHT raises difficulty by one, DOWN moves to the time row and LEFT lowers time by one:
        // (t + 2) % 3 is t - 1 wrapped, so 0 gives 2.
        int difficulty = (Emu.get("difficulty") + 1) % 3;
        int time = (Emu.get("timeSetting") + 2) % 3;
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);
        assertEquals(difficulty, Emu.get("difficulty"));
        assertEquals(time, Emu.get("timeSetting"));
        Emu.press(Emu.SOFT_L);
        Emu.until(Emu::onMenu, 10);
        // The left soft key stores difficulty in byte 0 and time in byte 1 of record 1.
        byte[] saved = RecordStore.openRecordStore("FTG7", false).getRecord(1);
        assertEquals(difficulty, saved[0]);
        assertEquals(time, saved[1]);
        // restart: forget the values, run the game's load path
        Emu.set("difficulty", (difficulty + 1) % 3);
        Emu.set("timeSetting", (time + 1) % 3);
        BattleCanvas.screenState = 1;
        Emu.until(Emu::onMenu, 50);
        assertEquals(difficulty, Emu.get("difficulty"));
        assertEquals(time, Emu.get("timeSetting"));
        Emu.open(3);
        Emu.press(Emu.RIGHT);
        // The right soft key leaves without saving, so both the field and the record keep the
        // saved difficulty.
        Emu.press(Emu.SOFT_R);
        Emu.until(Emu::onMenu, 10);
        assertEquals(difficulty, Emu.get("difficulty"));
        assertEquals(difficulty, RecordStore.openRecordStore("FTG7", false).getRecord(1)[0]);
    }

    @Test
    public void helpTurnsPagesAndAboutGoesBack() {
        Emu.menu();
        Emu.open(4);
        assertEquals(4, BattleCanvas.gameMode);
        int pages = Emu.get("helpPageCount");
        // Each left soft key turns one page; after pages - 1 presses the book wraps back to page
        // 1.
        for (int i = 1; i < pages; i++) {
            assertEquals(i, Emu.get("helpPage"));
            Emu.press(Emu.SOFT_L);
        }
        assertEquals(1, Emu.get("helpPage"));
        Emu.press(Emu.SOFT_R);
        Emu.until(Emu::onMenu, 10);
        Emu.open(5);
        assertEquals(12, state());
        assertEquals(5, BattleCanvas.gameMode);
        Emu.press(Emu.SOFT_R);
        Emu.until(Emu::onMenu, 10);
    }

    @Test
    public void exitNoReturnsYesDestroys() {
        Emu.menu();
        Emu.open(6);
        assertEquals(20, state());
        // FIRE alone answers no and returns to the menu; UP then FIRE answers yes and destroys the
        // MIDlet.
        Emu.press(Emu.FIRE);
        Emu.until(Emu::onMenu, 10);
        Emu.open(6);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CMIDlet);
    }

    @Test
    public void interruptionResumesWithLeftSoftKey() throws Exception {
        Emu.menu();
        Emu.open(3);
        Emu.press(Emu.RIGHT);
        int difficulty = Emu.get("difficulty");
        int shown = Emu.rgb(88, 70);
        // the emulator window's minimize and restore
        MIDletBridge.getMIDletAccess().pauseApp();
        Emu.frames(3);
        MIDletBridge.getMIDletAccess().startApp();
        Emu.press(Emu.FIRE);
        assertEquals(21, state());
        assertNotEquals(shown, Emu.rgb(88, 70));
        Emu.press(Emu.SOFT_L);
        assertEquals(15, state());
        assertEquals(difficulty, Emu.get("difficulty"));
        Emu.press(Emu.RIGHT);
        assertEquals((difficulty + 1) % 3, Emu.get("difficulty"));
    }

    @Test
    public void tapsActAsKeypadZones() {
        Emu.menu();
        Emu.select(2);
        // Tap zones: the right side moves right, the left side moves left, the centre fires, and
        // the lower corners act as the soft keys.
        Emu.tap(150, 130);
        assertEquals(3, Emu.get("mainMenuCursor"));
        Emu.tap(20, 130);
        assertEquals(2, Emu.get("mainMenuCursor"));
        Emu.select(3);
        Emu.tap(88, 130);
        assertEquals(15, state());
        // the lower corners are the soft keys
        Emu.tap(20, 200);
        Emu.until(Emu::onMenu, 10);
        Emu.open(3);
        Emu.tap(150, 200);
        Emu.until(Emu::onMenu, 10);
    }
}
