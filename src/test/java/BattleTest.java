/*
 * Drives the game with Emu's key presses and frame steps, then checks the static state of
 * BattleCanvas and the fields of both fighters. Each test reaches a fight the same way: Emu.open
 * picks a mode from the menu, pick chooses on select screen 7, and go waits for screen 11 with
 * player one's fightPhase at 2. All tests share that static state, so the two that change
 * timeSetting or difficulty restore it at the end. Several zero p2().params[9], which follows
 * difficulty, before acting, so the opponent's moves do not disturb the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class BattleTest {
    private static Fighter p1() {
        return BattleCanvas.playerOne;
    }

    private static Fighter p2() {
        return BattleCanvas.playerTwo;
    }

    private static int screen() {
        return BattleCanvas.screenState;
    }

    /**
     * Tests read this HUD action as the round banner: 2 plus the round index before GO, 5 after
     * GO, 6 on a KO and 7 on time-up.
     */
    private static int banner() {
        return BattleCanvas.hudSprites[2].action;
    }

    /** A frame in which a real-time second has passed. */
    private static void tick() {
        // With lastTickTime at 0, the next frame counts as a second gone, so a running 60 s timer
        // reads 59 after it.
        Emu.set("lastTickTime", 0);
        Emu.frames(1);
    }

    /** On the select screen: once it takes keys, down n times, then fire. */
    private static void pick(int n) {
        Emu.until(() -> screen() == 7 && Emu.get("animCounter") >= 0, 300);
        // The count is of presses, not of the fighter id: pick(2) leaves player two as characterId
        // 1, as the best-of-three test asserts.
        for (int i = 0; i < n; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    private static void go() {
        Emu.until(() -> screen() == 11 && p1().fightPhase == 2, 400);
    }

    private static void roundOver() {
        Emu.until(() -> screen() != 11, 400);
    }

    /** VS with fighters 0 and 1 and a 60 s timer, until GO of round one. */
    private static void vs() {
        Emu.menu();
        // timeSetting 0 gives the 60 s round that later asserts expect; vs() never restores it.
        Emu.set("timeSetting", 0);
        Emu.open(2);
        pick(0);
        pick(2);
        go();
    }

    /** Holds forward until P2 is at most d away. */
    private static void walkTo(int d) {
        Emu.key(Emu.RIGHT, true);
        Emu.until(() -> p2().posX - p1().posX <= d, 60);
        Emu.key(Emu.RIGHT, false);
        // Two extra frames after release let the walk end, so callers see curState back at 0.
        Emu.frames(2);
    }

    /** Evaluates a compiled script expression (postfix tokens) as the fighter's scripts do. */
    private static int eval(Fighter f, int... tokens) throws Exception {
        Method m = Fighter.class.getDeclaredMethod("evalExpression", int[].class, boolean.class);
        m.setAccessible(true);
        // The second argument false is passed as it stands; the result comes back boxed as an
        // Integer.
        return (Integer) m.invoke(f, tokens, false);
    }

    @Test
    public void scriptsReadOpponentSideAndScreenX() throws Exception {
        vs();
        p1().sprite.flipped = false;
        p2().sprite.flipped = true;
        assertEquals(0, eval(p1(), 7, 1));
        assertEquals(256, eval(p1(), 1, 1));
        BattleCanvas.mapOffsetX = -16;
        // Screen X is posX plus mapOffsetX, shifted left by 8: with posX 40 and offset -16 this is
        // 24 << 8 = 6144.
        assertEquals((p1().posX - 16) << 8, eval(p1(), 1, 37));
    }

    @Test
    public void vsBestOfThreeWithBannersAndTimerThenMenu() {
        Emu.menu();
        int time = Emu.get("timeSetting");
        Emu.set("timeSetting", 0);
        Emu.open(2);
        pick(0);
        pick(2);
        // Each round runs with the timeSetting written after the previous one: 0 starts at 60 and
        // counts down, 1 starts at 99 and counts down, 2 starts at 99 and holds after a tick.
        int[] start = {60, 99, 99};
        int[] ticked = {59, 98, 99};
        for (int r = 0; r < 3; r++) {
            Emu.until(() -> screen() == 11, 400);
            assertEquals(2 + r, banner());
            tick();
            // The tick before GO leaves the timer at its start value.
            assertEquals(start[r], BattleCanvas.roundTime);
            go();
            assertEquals(5, banner());
            assertFalse(BattleCanvas.inputBlocked);
            // The opponent's params[9] is 25 per difficulty step plus 25, so difficulty 2 gives
            // 75.
            assertEquals(Emu.get("difficulty") * 25 + 25, p2().params[9]);
            tick();
            assertEquals(ticked[r], BattleCanvas.roundTime);
            (r == 1 ? p1() : p2()).life = 0;
            // Player one loses only the second round, so the match ends 2 to 1 and returns to the
            // menu.
            roundOver();
            Emu.set("timeSetting", (r + 1) % 3);
        }
        assertEquals(0, p1().characterId);
        assertEquals(1, p2().characterId);
        assertEquals(2, p1().roundsWon);
        assertEquals(1, p2().roundsWon);
        Emu.until(Emu::onMenu, 100);
        Emu.set("timeSetting", time);
    }

    @Test
    public void survivalCarriesLifeStageAfterStageUntilLost() {
        Emu.menu();
        // Starting bestStage at 1 lets the later asserts show it raised to 2 after two stages.
        Emu.set("bestStage", 1);
        Emu.open(1);
        pick(3);
        int opponent = -1;
        for (int stage = 0; stage < 3; stage++) {
            go();
            assertEquals(stage, p1().stageIndex);
            assertEquals(0, p1().roundNumber);
            assertEquals(100 - 10 * stage, p1().life);
            assertNotEquals(opponent, p2().characterId);
            opponent = p2().characterId;
            // The life written here carries over: stage 0 sets 90, and stage 1 then starts at 100
            // - 10 = 90.
            p1().life = 90 - 10 * stage;
            (stage < 2 ? p2() : p1()).life = 0;
            roundOver();
        }
        Emu.frames(1);
        // After the third stage, which player one loses, screen 17 shows stagesCleared 2, and
        // pressing '1' returns to the menu with bestStage kept.
        assertEquals(17, screen());
        assertEquals(2, Emu.get("stagesCleared"));
        assertEquals(2, Emu.get("bestStage"));
        Emu.press('1');
        Emu.until(Emu::onMenu, 100);
        assertEquals(2, Emu.get("bestStage"));
    }

    @Test
    public void storyBeatsSixDrawnOpponentsThenEndingAndMenu() {
        Emu.menu();
        Emu.set("tutorialDone", 1);
        Emu.open(0);
        Emu.until(() -> screen() == 11, 300);
        Emu.press(Emu.SOFT_L);
        pick(1);
        boolean[] met = new boolean[6];
        for (int stage = 0; stage < 6; stage++) {
            for (int r = 0; r < 2; r++) {
                Emu.until(() -> screen() == 11, 300);
                assertEquals(2 + r, banner());
                go();
                int opponent = p2().characterId;
                // Only first rounds are checked: each opponent is new, opponent 5 appears exactly
                // on the sixth stage, and the first stage never draws opponent 1.
                assertTrue(r == 1 || !met[opponent] && (stage == 5) == (opponent == 5) && (stage > 0 || opponent != 1));
                met[opponent] = true;
                p2().life = 0;
                roundOver();
            }
        }
        Emu.until(() -> screen() == 23, 100);
        Emu.press(Emu.SOFT_L);
        Emu.until(Emu::onMenu, 100);
    }

    @Test
    public void battleWalkJumpAttackSpecialsGuardAndAiFightsBack() {
        Emu.menu();
        int difficulty = Emu.get("difficulty");
        Emu.set("difficulty", 2);
        Emu.open(2);
        pick(0);
        pick(0);
        go();
        assertEquals(75, p2().params[9]);
        p2().params[9] = 0;
        Emu.key(Emu.RIGHT, true);
        Emu.frames(3);
        // Three frames of forward input reach walk state 20.
        assertEquals(20, p1().curState);
        assertTrue(p1().posX > 32);
        Emu.key(Emu.RIGHT, false);
        Emu.frames(1);
        walkTo(40);
        assertEquals(0, p1().curState);
        Emu.press(Emu.UP);
        assertEquals(40, p1().curState);
        assertTrue(p1().posY < 132);
        Emu.until(() -> p1().curState == 0 && p1().posY == 132, 30);
        Emu.press(Emu.FIRE);
        assertEquals(200, p1().curState);
        Emu.until(() -> p2().curState == 5000, 5);
        // One standing FIRE hit takes 8 life and gives player one 50 power.
        assertEquals(92, p2().life);
        assertEquals(50, p1().powerLevel);
        Emu.frames(10);
        // The HUD bar scales life to 65: 92 life shows 65 * 92 / 100 = 59.
        assertEquals(59, Emu.get("enemyHpShown"));
        assertEquals(50, Emu.get("playerPowerRest"));
        // Pairs of key and expected state; each special costs 1000 power, so the last '7' with 999
        // power stays in state 0 and keeps its 999.
        int[] specials = {'7', 4100, '9', 4300, '8', 4200, '7', 0};
        for (int i = 0; i < specials.length; i += 2) {
            Emu.until(() -> p1().curState == 0, 100);
            p1().powerLevel = i < 6 ? 1000 : 999;
            Emu.press(specials[i]);
            assertEquals(specials[i + 1], p1().curState);
            assertEquals(i < 6 ? 0 : 999, p1().powerLevel);
        }
        p2().params[9] = 75;
        Emu.key(Emu.LEFT, true);
        // Holding back while the opponent attacks reaches guard state 150 with no life lost; only
        // after that does the opponent get through.
        Emu.until(() -> p1().curState == 150, 1000);
        Emu.key(Emu.LEFT, false);
        assertEquals(100, p1().life);
        Emu.until(() -> p1().life < 100, 1000);
        p2().params[9] = 0;
        Emu.frames(30);
        // After 30 frames the shown bar has caught up with 65 * life / 100.
        assertEquals(65 * p1().life / 100, Emu.get("playerHpShown"));
        Emu.set("difficulty", difficulty);
    }

    @Test
    public void pauseResumesShowsHelpAndConfirmsBackToMenu() {
        vs();
        Emu.frames(2);
        Emu.press(Emu.SOFT_R);
        assertEquals(16, screen());
        int t = p1().stateSubTime;
        tick();
        Emu.frames(20);
        // While paused on screen 16, neither the fighter's stateSubTime nor the round timer moves,
        // even across a full second.
        assertEquals(t, p1().stateSubTime);
        assertEquals(60, BattleCanvas.roundTime);
        Emu.press(Emu.SOFT_R);
        assertEquals(11, screen());
        Emu.press(Emu.SOFT_R);
        Emu.frames(20);
        Emu.press(Emu.FIRE);
        // FIRE on the first pause row resumes the fight.
        assertEquals(11, screen());
        Emu.press(Emu.SOFT_R);
        Emu.frames(20);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // The second pause row opens screen 12, and SOFT_R goes back to the pause screen with
        // gameMode unchanged.
        assertEquals(12, screen());
        Emu.press(Emu.SOFT_R);
        assertEquals(16, screen());
        assertEquals(2, BattleCanvas.gameMode);
        // the pause menu's settings: music and vibration rows only
        Emu.set("pauseCursor", 1);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        // From row 2, DOWN reaches 3 and two UPs stop at 2, so the pause settings cannot reach
        // rows 0 and 1.
        assertEquals(3, Emu.get("settingsCursor"));
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        assertEquals(2, Emu.get("settingsCursor"));
        Emu.press(Emu.SOFT_R);
        assertEquals(16, screen());
        Emu.press(Emu.DOWN); // from settings on to help, where the cursor was
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(16, screen());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        // The last FIRE on the upper row of the confirm prompt leaves the match for the menu.
        Emu.press(Emu.FIRE);
        Emu.until(Emu::onMenu, 100);
    }

    @Test
    public void hitLowersLifeAndCountsCombo() {
        vs();
        p2().params[9] = 0;
        walkTo(72);
        Emu.press('3');
        Emu.frames(5);
        Emu.press(Emu.FIRE);
        Emu.until(() -> p2().curState == 5000, 20);
        // The first hit after '3' takes 8 life but leaves comboCount at 0; a second hit before the
        // opponent recovers makes it 2 at 84 life.
        assertEquals(92, p2().life);
        assertEquals(0, p1().comboCount);
        Emu.until(() -> p1().curState == 0, 30);
        Emu.press(Emu.FIRE);
        Emu.until(() -> p2().life < 92, 10);
        assertEquals(84, p2().life);
        assertEquals(2, p1().comboCount);
        Emu.until(() -> p2().curState == 0, 60);
        Emu.frames(1);
        // comboCount drops back to 0 one frame after the opponent returns to state 0.
        assertEquals(0, p1().comboCount);
    }

    @Test
    public void zeroLifeIsKoEitherWay() {
        vs();
        p2().params[9] = 0;
        walkTo(40);
        p1().life = 60;
        p2().life = 8;
        Emu.press(Emu.FIRE);
        // An 8-damage hit on 8 life brings it to exactly 0, which is state 5150 and a round won.
        Emu.until(() -> p2().curState == 5150, 30);
        assertEquals(0, p2().life);
        assertEquals(1, p1().roundsWon);
        Emu.frames(1);
        assertEquals(6, banner());
        roundOver();
        go();
        p1().life = 8;
        p2().life = 50;
        p2().params[9] = 100;
        // params[9] at 100 lets the opponent attack until player one is down too; at 1 to 1 the
        // flow goes to screen 13.
        Emu.until(() -> p1().curState == 5150, 1500);
        assertEquals(1, p2().roundsWon);
        Emu.frames(1);
        assertEquals(6, banner());
        roundOver();
        assertEquals(13, screen());
    }

    @Test
    public void timeUpMoreLifeWinsEqualLifeDraws() {
        vs();
        p2().params[9] = 0;
        p1().life = 60;
        p2().life = 80;
        BattleCanvas.roundTime = 1;
        tick();
        // At time-up the fighter with more life gets winFlag (80 beats 60), and the loser's
        // loseFlag is set one frame later.
        assertEquals(1, p2().winFlag);
        Emu.frames(1);
        assertEquals(1, p1().loseFlag);
        assertEquals(7, banner());
        roundOver();
        go();
        p2().params[9] = 0;
        p1().life = 70;
        p2().life = 70;
        BattleCanvas.roundTime = 1;
        tick();
        assertEquals(1, p1().tieFlag);
        assertEquals(1, p2().tieFlag);
        Emu.frames(1);
        assertEquals(7, banner());
        roundOver();
        // The drawn round adds to neither score, so the next banner is 4 for the third round.
        assertEquals(0, p1().roundsWon);
        assertEquals(1, p2().roundsWon);
        Emu.until(() -> screen() == 11, 5);
        assertEquals(4, banner());
    }

    @Test
    public void matchEndsAfterTwoWonRounds() {
        vs();
        p1().life = 0;
        roundOver();
        go();
        p1().life = 0;
        roundOver();
        assertEquals(2, p2().roundsWon);
        assertEquals(2, p1().roundNumber);
        // Two lost rounds end the match on screen 3 with roundNumber at 2.
        assertEquals(3, screen());
    }
}
