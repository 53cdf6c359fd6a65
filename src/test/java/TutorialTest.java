import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class TutorialTest {
    private static Fighter p1() {
        return BattleCanvas.playerOne;
    }

    /** Holds key down over frames until cond holds, then releases it. */
    private static void hold(int key, BooleanSupplier cond, int maxFrames) {
        Emu.key(key, true);
        Emu.until(cond, maxFrames);
        Emu.key(key, false);
        Emu.frames(1);
    }

    /** Frames until step phase takes input with player one standing. */
    private static void step(int phase) {
        Emu.until(() -> !BattleCanvas.inputBlocked && p1().curState == 0, 300);
        assertEquals(phase, BattleCanvas.teachPhase);
    }

    @Test
    public void storyModeTeachesEachStepThenCanBeSkipped() throws Exception {
        Emu.menu();
        Emu.set("tutorialDone", 0);
        Emu.open(0);
        assertEquals(8, BattleCanvas.gameMode);
        Emu.until(() -> BattleCanvas.screenState == 11 && !BattleCanvas.inputBlocked, 300);
        Emu.press(Emu.SOFT_L); // no skip before the tutorial was finished once
        assertEquals(8, BattleCanvas.gameMode);
        hold('6', () -> BattleCanvas.teachPhase == 1, 300);
        assertTrue(p1().posX > 107);
        step(1);
        Emu.key('6', true);
        Emu.until(() -> p1().curState == 20, 10);
        Emu.press('5');
        Emu.key('6', false);
        assertEquals(1020, p1().curState);
        assertEquals(2, BattleCanvas.teachPhase);
        step(2);
        Emu.press('3');
        Emu.until(() -> BattleCanvas.gameFrozen, 30); // seen at Time 5, frozen from the next frame
        assertEquals(41, p1().curState);
        int t = p1().stateSubTime, y = p1().posY;
        Emu.frames(5); // held in the air until 5
        assertEquals(t, p1().stateSubTime);
        assertEquals(y, p1().posY);
        Emu.press('5');
        assertEquals(1200, p1().curState);
        assertTrue(p1().posY < 132);
        assertEquals(3, BattleCanvas.teachPhase);
        int[][] supers = {{'7', 4100}, {'9', 4300}, {'8', 4200}};
        for (int i = 0; i < 3; i++) {
            step(3 + i);
            assertEquals(1000, p1().powerLevel);
            Emu.press(supers[i][0]);
            assertEquals(supers[i][1], p1().curState);
            assertEquals(4 + i, BattleCanvas.teachPhase);
        }
        Emu.until(() -> BattleCanvas.screenState == 6, 300);
        Emu.until(() -> BattleCanvas.screenState == 7, 100);
        assertEquals(0, BattleCanvas.gameMode);
        assertEquals(1, RecordStore.openRecordStore("FTG7", false).getRecord(1)[5 + 8 * 8]);
        // restart: forget the flag, boot through the game's load path, skip with the left soft key
        Emu.set("tutorialDone", 0);
        Emu.menu();
        assertEquals(1, Emu.get("tutorialDone"));
        Emu.open(0);
        Emu.until(() -> BattleCanvas.screenState == 11, 300);
        Emu.press(Emu.SOFT_L);
        assertEquals(0, BattleCanvas.gameMode);
        assertEquals(0, BattleCanvas.teachPhase);
        Emu.until(() -> BattleCanvas.screenState == 7, 100);
    }
}
