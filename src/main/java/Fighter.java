/**
 * Drives one fighter of a two-fighter match by interpreting script tables: a per-character state
 * index with its trigger and parameter tables, plus a shared common set held by BattleCanvas. Each
 * frame, update() decides the round, ticks timers and latches input. It then runs override table
 * 0, the current state's header and controllers, and override tables 1 and 2, before moving and
 * clamping the fighter. A state change made while the controllers run re-enters update() at a
 * deeper updateDepth, so the new state acts in the same frame without timers advancing twice.
 * Expressions are evaluated in 8-bit fixed point, and controllers write to this fighter, its
 * opponent and BattleCanvas globals. checkHit and checkProjectileHit test sprite boxes and call
 * applyHit, which stores the attack's reaction values in the opponent for its hit states to read.
 */
public final class Fighter
{
    /**
     * Rows of this character's state index. Entry 0 is the state number, entry 1 the header
     * controller index, and entry 2 the controller count. (index, type) pairs follow from entry 3,
     * so controller k sits at entries 3 + 2k and 4 + 2k.
     */
    private short[][] defIndexTable = null;
    // Fixed-point 1.0, also used as the "true" result of conditions
    private int trueValue = 256;
    // Number of fraction bits in the fixed-point values of the script data
    private int fixedShift = 8;
    /**
     * Indexed by controller index, each entry is a list of trigger rows. Entry 0 of a row is its
     * trigger group number (0 to 5) and the rest are expression tokens, which is why
     * evalExpression is told to skip the first entry.
     */
    private int[][][] triggerTable = null;
    /**
     * Indexed by controller index, each entry holds one token row per parameter. evalParams
     * evaluates them in order into the values array of runController.
     */
    private int[][][] dataTable = null;
    /**
     * Character constants in fixed point. Entry 0 gives maxLife. Entries 3 and 4 (or 5 and 6 in
     * stateType 512) are the back and front widths used for the body rectangle and the screen edge
     * limits, and entry 7 feeds the rectangle's top and height.
     */
    private int[] constTable = null;
    /**
     * Copies of the rows for states -1, -2 and -3, with entry 0 replaced by a source tag.
     * runOverride reads all three every frame through this tag.
     */
    private short[][] overrideTables = new short[3][];
    int layer = 0;
    /**
     * Set from the first value of each state header. applyHit adds it to juggleCount and checks it
     * against the juggle limit.
     */
    private int juggleCost = 0;
    /**
     * The other fighter. It must be assigned before update(), the hit checks, or any controller
     * that reads or writes the opponent.
     */
    Fighter opponent;
    /**
     * Current life in whole units. The life controllers and applyHit keep it between 0 and
     * maxLife.
     */
    int life;
    int maxLife;
    SpriteAnim sprite = new SpriteAnim();
    private boolean isStateChanged = false;
    /**
     * Frame numbers at which keyNum6 (index 0) and keyNum4 (index 1) were last cleared while held.
     * The double-tap test in getKeyState measures from them.
     */
    private int[] lastHeldFrames = new int[2];
    /**
     * While positive, a latched key value is neither resampled nor cleared at the end of the
     * frame, so a press made during a hit stop survives it. applyHit sets it two frames past the
     * stop.
     */
    private int keyHoldTime = 0;
    /**
     * State requested for the next frame. The outer update() pass copies it into curState before
     * override table 0 runs.
     */
    int pendingState = 190;
    int timeOverFlag = 0;
    /**
     * Snapshot of life taken every frame once the round is decided, and written back later, so
     * damage after the decision does not stick.
     */
    private int savedLife;
    /**
     * Five projectile slots, one per index; a slot is free while its projIds entry is 0. The pair
     * arrays projPos, projVel, projRemoveVel and projAccel hold x at 2 * slot and y at 2 * slot +
     * 1.
     */
    SpriteAnim[] projSprites = new SpriteAnim[5];
    int[] projIds = new int[5];
    int[] projNextAction = new int[5];
    /**
     * Animation set when the projectile uses its last hit. A value of -1 clears the slot instead.
     */
    private int[] projHitAnim = new int[5];
    /**
     * Action set when the projectile loses a clash; -1 clears the slot. When the script gives -1
     * it takes projHitAnim's value.
     */
    private int[] projCancelAnim = new int[5];
    /**
     * Non-zero enables both the end-of-hits handling in applyHit and the priority loss on a clash
     * in checkProjectileHit.
     */
    private int[] projRemove = new int[5];
    int[] projPos = new int[10];
    int[] projVel = new int[10];
    private int[] projRemoveVel = new int[10];
    int[] projAccel = new int[10];
    /**
     * Hits the projectile may still land. When it reaches 0, projCanHit is cleared.
     */
    private int[] projHitsLeft = new int[5];
    /**
     * Minimum gap in frames, on top of projHitPause, between two hits of the same projectile.
     */
    private int[] projMissTime = new int[5];
    /**
     * frameCounter value of the projectile's last hit. It is reset to 0 when the projectile is
     * created.
     */
    private int[] projLastHitFrame = new int[5];
    int[] projTimer = new int[5];
    int[] projLayer = new int[5];
    /**
     * Number of clashes with opposing projectiles the projectile survives. It is only decremented
     * when projRemove is non-zero.
     */
    private int[] projPriority = new int[5];
    private int[] projHitMaxes = new int[5];
    int[] projAge = new int[5];
    boolean[] projFlip = new boolean[5];
    private boolean[] projCanHit = new boolean[5];
    /**
     * Set to 1 when the projectile lands a normal hit. Script function 9 compares against it.
     */
    private int[] projHitState = new int[5];
    /**
     * Hit stop of the projectile after it connects. It is counted down by the outer update() pass
     * and blocks hit checks while positive.
     */
    int[] projHitPause = new int[5];
    /**
     * 81-entry hit definition built by buildHitDef from the projectile controller's values at
     * offset 33. It is set to null when the slot is cleared.
     */
    int[][] projHitDef = new int[5][];
    /**
     * Four attribute values of the projectile, copied from the controller's values 29 to 32.
     * applyHit tests them against the opponent's hit filters and copies them into receivedAttrs.
     */
    int[][] projAttrs = new int[5][];
    /**
     * Three effect slots, free while effIds is 0. The pair arrays effPos, effOffset, effVel and
     * effAccel hold x at 2 * slot and y at 2 * slot + 1.
     */
    SpriteAnim[] effSprites = new SpriteAnim[3];
    int[] effIds = new int[3];
    int[] effLife = new int[3];
    int[] effPos = new int[6];
    /**
     * Position mode of each effect, in the raw fixed-point form that setEffectPos switches on.
     */
    int[] effPosType = new int[3];
    int[] effOffset = new int[6];
    int[] effBindTime = new int[3];
    int[] effVel = new int[6];
    int[] effAccel = new int[6];
    int[] effDir = new int[3];
    int[] effLayer = new int[3];
    int[] effCancelOnHit = new int[3];
    private int[] effUnusedValue = new int[3];
    int[] effIgnoreFreeze = new int[3];
    int[] effAge = new int[3];
    boolean[] effFlip = new boolean[3];
    /**
     * Two hit spark slots, free while sparkActive is 0. sparkPos holds the pair for slot s at 2s.
     */
    SpriteAnim[] sparkSprites = new SpriteAnim[2];
    int[] sparkActive = new int[2];
    int[] sparkPos = new int[4];
    int[] sparkAge = new int[2];
    boolean[] sparkFlip = new boolean[2];
    /**
     * Two super effect slots filled by controller type 41, free while superFxActive is 0.
     * superFxPos holds the pair for slot s at 2s.
     */
    SpriteAnim[] superFxSprites = new SpriteAnim[2];
    int[] superFxPos = new int[4];
    int[] superFxActive = new int[2];
    int[] superFxAge = new int[2];
    boolean[] superFxFlip = new boolean[2];
    /**
     * Frames of pause. It is set to 20 when a round is decided, and set for both fighters by
     * controller types 27 and 41. It is zeroed every frame once time runs out.
     */
    int pauseTime = 0;
    /**
     * Position before the last movement. clampPosition does no clamping, pushing or scrolling
     * while posX and posY both equal these values.
     */
    private int oldPosX = 0;
    private int oldPosY = 0;
    /**
     * True from a type 15 controller until the move connects or the state changes. checkHit only
     * tests an armed move.
     */
    private boolean moveHitArmed = false;
    private int[] moveHitDef = null;
    /**
     * Attack class and type values of the move, plus two more entries. applyHit compares entry 0
     * as the class and entry 1 as the type against the opponent's filters.
     */
    int[] moveAttrs = { 0, 12800, 12800, 12800 };
    /**
     * At most one of the two filters is non-null, because controller types 14 and 25 each set one
     * and clear the other. Both are dropped once hitFilterTime runs out. The attacker reads them
     * in applyHit.
     */
    private int[] hitByFilter = null;
    private int[] notHitByFilter = null;
    /**
     * Hit stop frames of this fighter's own attack. While positive, movement stops and every
     * controller whose values[1] is 0 is skipped.
     */
    int stopTime = 0;
    /**
     * Set one frame longer than stopTime in applyHit. Movement also waits for it to reach 0.
     */
    int continueTimer = 0;
    private int hitFilterTime = 0;
    /**
     * Juggle points this fighter has spent on the current combo. It is reset when the opponent
     * leaves moveType 1280.
     */
    private int juggleCount = 0;
    /**
     * Set on the opponent by applyHit. The opponent's next update() then skips the timer ticks,
     * input sampling, the pendingState copy and override table 0 once.
     */
    private boolean stateSkipFlag = false;
    /**
     * Keeps noJuggleLimit and unguardable in force. It is set to 1 by controller type 0 and
     * counted down at the start of each outer pass.
     */
    private int assertSpecialTime = 0;
    /**
     * Set on the opponent by controller type 42 and counted down in the outer update() pass.
     */
    int bindTime = 0;
    int bindOffsetX = 0;
    int bindOffsetY = 0;
    /**
     * Attributes of the last attack that connected with this fighter. It stays null until the
     * first hit.
     */
    private int[] receivedAttrs = null;
    int roundsWon = 0;
    /**
     * While positive, the fighter does not move by its velocity. Controller type 31 sets it to 1.
     */
    private int posFreezeTime = 0;
    /**
     * Set by controller type 0 and cleared when assertSpecialTime runs out. noJuggleLimit ignores
     * the juggle limit, and unguardable forces the hit branch in applyHit.
     */
    private boolean noJuggleLimit;
    private boolean unguardable;
    /**
     * The data and trigger tables that the current controller index refers to. They are set before
     * each runController call to match the index set it came from.
     */
    private int[][][] curDataTable;
    private int[][][] curTriggerTable;
    /**
     * Six stacks, one per trigger group. They are shared by every controller and reset at the
     * start of each runController call.
     */
    private ExprStack[] triggerGroups = new ExprStack[6];
    /**
     * Scratch stacks reused by every evalExpression call. Each call resets them, so nothing in
     * them survives between evaluations.
     */
    private ExprStack exprStack = new ExprStack();
    private ExprStack resultStack = new ExprStack();
    /**
     * True only while update() walks the controllers of the current state.
     */
    private boolean inStateLoop = false;
    /**
     * Depth of nested update() calls made for a state change. Zero means the outer pass.
     */
    private int updateDepth = 0;
    /**
     * One entry per controller of the current state. It is rebuilt on the state's first frame and
     * set non-zero when a controller fires.
     */
    private int[] firedMarkers;
    /**
     * Cursor into the token row being evaluated. It is shared by evalExpression and readFunction,
     * so both must advance it consistently.
     */
    private int exprPos = 0;
    /**
     * Animation number last requested by a controller. It is readable by scripts as variable 0.
     */
    private int animNo = 0;
    /**
     * Recomputed on each read of variable 1: 1 while the sprite is not flipped and 0 while it is.
     */
    private int unflippedFlag = 0;
    /**
     * Screen distances to the back and front edges, refreshed by computeBounds.
     */
    private int backEdgeDist = 0;
    private int frontEdgeDist = 0;
    /**
     * Returned by variable 3 and not changed elsewhere in this class.
     */
    private int flagC = 1;
    /**
     * Control flag set by controller type 5 and by state headers. It is readable as variable 4.
     */
    private int ctrl = 1;
    /**
     * Round result flags, each set to 1 once by the branch of update() that decides the round.
     */
    int tieFlag = 0;
    int winFlag = 0;
    int loseFlag = 0;
    /**
     * Hits in the current combo, capped at 99. It is reset when the opponent leaves moveType 1280.
     */
    int comboCount = 0;
    /**
     * Set from hitDef[52] when this fighter is hit, and cleared whenever this fighter is not in
     * moveType 1280.
     */
    private int fallFlag = 0;
    /**
     * Both flags become 1 once their counts reach 0 or less. applyHit clears both flags and sets
     * new counts.
     */
    private int hitOverFlag = 0;
    private int hitTimeCount = 0;
    private int hitPauseOverFlag = 1;
    private int hitPauseCount = 0;
    /**
     * Velocity the hit reaction should use, set by applyHit from the attack and applied by
     * controller type 20.
     */
    private int hitVelX = 0;
    private int hitVelY = 0;
    private int spareValue = 0;
    /**
     * Readable by scripts as variable 19 and not changed in this class.
     */
    int hitFlag = 0;
    /**
     * Contact, guard and hit results of the current move. They are cleared on the pass after a
     * state change and by controller type 24.
     */
    private int moveContactFlag = 0;
    private int moveGuardedFlag = 0;
    int moveHitFlag = 0;
    /**
     * Stored in the raw fixed-point form the scripts compare against. 512 is the attacking mode
     * required by checkHit, and 1280 is the mode of being hit.
     */
    int moveType = 1024;
    int projDrawCount = 0;
    /**
     * Positive when the opponent is in front of this fighter. For example, the opponent at 150 and
     * this fighter at 100 facing right give 50.
     */
    private int facingDistance = 0;
    private int opponentDistY = 0;
    private int velXsave = 0;
    private int velYsave = 0;
    /**
     * Position relative to the point (88, 132), recomputed after movement each frame.
     */
    private int posShiftX = 0;
    int posShiftY = 0;
    /**
     * Power gauge, kept between 0 and powerMax by every controller and hit that changes it.
     */
    int powerLevel = 0;
    int powerMax = 3000;
    int powerPerLevel = 1000;
    int roundNumber = 0;
    /**
     * 3 marks a decided round. The round result branches of update() run only while it is not 3.
     */
    int fightPhase = 1;
    /**
     * Stage coordinate. The screen X is posX + BattleCanvas.mapOffsetX.
     */
    int posX = 240;
    int posY = 240;
    /**
     * State whose controllers run this frame. It starts at 190, the same value as pendingState.
     */
    int curState = 190;
    private int prevState = 190;
    /**
     * Stored raw like moveType. 512 switches computeBounds to the alternate widths, and applyHit
     * uses 0, 256, 512 and 768 for the height checks.
     */
    private int stateType = 0;
    /**
     * When 2, every key query of script functions 12 to 15 returns 0.
     */
    int teamSide = 1;
    /**
     * Frames in the current state as read by scripts. Every state change sets it to 0, which makes
     * update() rebuild firedMarkers and run the header.
     */
    int stateSubTime = 0;
    private int velX = 0;
    private int velY = 0;
    int characterId;
    int stageIndex;
    int chainCount;
    /**
     * 1 or -1. Horizontal velocities and offsets are multiplied by it, so positive values always
     * point forward.
     */
    int facing = 1;
    /**
     * Script variable table. Controller types 51 and 53 write it and function 11 reads it, each
     * with an index that must be 0 to 99.
     */
    int[] params = new int[100];
    /**
     * Reaction types copied from the attacker's hit data in applyHit. Script function 2 reads
     * them.
     */
    private int groundAnimType;
    private int airAnimType;
    private int fallAnimType;
    private int groundHitType;
    private int airHitType;
    /**
     * One-frame windows for the damage multipliers, set to 1 by controller types 6 and 1.
     */
    private int defenceMulTime = 0;
    private int attackMulTime = 0;
    private int defenceMul;
    private int attackMul;
    /**
     * Damage values scaled by the attacker's attackMul and this fighter's defenceMul. Script
     * function 2 reads them.
     */
    private int hitDamage;
    private int guardDamage;
    private int hitBackUp;
    private int hitBackZVel;
    private int hitbackVelX;
    private int hitbackVelY;
    /**
     * Damage and the may-kill flag stored by applyHit, applied later by controller type 16.
     */
    private int pendingDamageKills;
    private int pendingDamage;
    /**
     * Screen shake stored by applyHit and started by controller type 11.
     */
    private int fallShakeAmount;
    private int fallShakeTime;
    /**
     * Velocity stored by applyHit and applied by controller type 18. The X sign depends on whether
     * the fighters face each other.
     */
    private int fallVelX;
    private int fallVelY;
    /**
     * Set by evalParams when any parameter of the current controller starts with token 10.
     */
    private boolean hasAnimRef = false;
    /**
     * Latched key values, each trueValue or 0.
     */
    private int keyNum6;
    private int keyNum4;
    private int keyNum2;
    private int keyNum3;
    private int keyNum1;
    private int keyNum8;
    private int keyNum9;
    private int keyNum7;
    private int keyNum5;
    private int keyNum0;
    private int keyStar;
    private int keyPound;
    /**
     * Whether this fighter takes part in body pushing. Controller type 28 sets it for one frame
     * through pushSetTime.
     */
    private boolean pushEnabled = true;
    private int pushSetTime = 0;
    /**
     * One-frame window for the four width additions set by controller type 57. They are reset to 0
     * when it runs out.
     */
    private int customRectTime = 0;
    private int edgeFrontAdd = 0;
    private int edgeBackAdd = 0;
    private int bodyFrontAdd = 0;
    private int bodyBackAdd = 0;
    /**
     * Body rectangle as left, top, width and height, computed by computeBounds and moved by the
     * push loop.
     */
    private int rectLeft = 0;
    private int rectTop = 0;
    private int rectWidth = 0;
    private int rectHeight = 0;
    /**
     * Count of state changes requested for this fighter since it was last reset in the outer pass.
     */
    byte stateChanges = 0;
    
    /**
     * Carries over slots 45 and 46 of the script variable table from the saved values for this
     * character id.
     */
    public Fighter(final int characterId) {
        this.characterId = characterId;
        // characterId must index a row of BattleCanvas.playerRecords that has at least two
        // entries.
        this.params[45] = BattleCanvas.playerRecords[this.characterId][0];
        this.params[46] = BattleCanvas.playerRecords[this.characterId][1];
    }
    
    /**
     * Loads the four script tables found under the prefix, registers the negative override
     * states, and creates the animations. The override order is fixed: this character's tables
     * first, then the shared table. maxLife comes from the first constant, reduced from fixed
     * point to an integer.
     */
    public final void loadData(final String prefix) {
        // All four tables must share the prefix, because the index rows refer by position into the
        // trigger and data tables loaded next.
        this.defIndexTable = DataLoader.readIndex(new StringBuffer().append(prefix).append("defIndex.bin").toString());
        this.constTable = DataLoader.readConst(new StringBuffer().append(prefix).append("const.bin").toString());
        this.triggerTable = DataLoader.readTriggers(new StringBuffer().append(prefix).append("trigger.bin").toString());
        this.dataTable = DataLoader.readData(new StringBuffer().append(prefix).append("data.bin").toString());
        this.copyOverrideRows(this.defIndexTable, (short)2);
        this.copyOverrideRows(BattleCanvas.commonDefIndex, (short)1);
        // For example, a first constant of 25600 gives maxLife 100.
        this.maxLife = this.constTable[0] >> this.fixedShift;
        this.life = this.maxLife;
        // The trigger group stacks are created here, so runController cannot be used before
        // loadData.
        for (int i = 0; i < this.triggerGroups.length; ++i) {
            this.triggerGroups[i] = new ExprStack();
        }
        // The loop runs to the projectile count of five and fills the shorter spark, super effect
        // (two) and effect (three) arrays only inside their bounds.
        for (int j = 0; j < this.projSprites.length; ++j) {
            if (j < this.sparkSprites.length) {
                this.sparkSprites[j] = new SpriteAnim(6, 2, BattleCanvas.effectFrames, true);
                this.superFxSprites[j] = new SpriteAnim(6, 2, BattleCanvas.effectFrames, true);
            }
            if (j < this.effSprites.length) {
                this.effSprites[j] = new SpriteAnim(6, 2, BattleCanvas.effectFrames, true);
            }
            // Projectile sprites come from the sprite set that belongs to this side.
            // BattleCanvas.playerOne must already be assigned when loadData() runs.
            if (this == BattleCanvas.playerOne) {
                this.projSprites[j] = new SpriteAnim(31 + this.characterId, 2, BattleCanvas.playerFrames, true);
            }
            else {
                this.projSprites[j] = new SpriteAnim(31 + this.characterId, 2, BattleCanvas.playerTwoFrames, true);
            }
        }
    }
    
    /**
     * Finds the state rows numbered -1, -2 and -3 and copies them into overrideTables[0..2],
     * replacing the row's state number with the source tag. The character table is applied first
     * and the shared common table second, so a shared row with the same negative number replaces
     * the character's. If neither table defines a row, that entry stays null.
     */
    private void copyOverrideRows(final short[][] rows, final short source) {
        // The scan runs to the end without stopping, so if one table holds two rows with the same
        // negative number, the later row wins.
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i][0] == -1) {
                // The row is copied into a new array, so writing the tag into entry 0 leaves the
                // source table unchanged.
                this.overrideTables[0] = new short[rows[i].length];
                for (int j = 0; j < rows[i].length; ++j) {
                    if (j == 0) {
                        this.overrideTables[0][j] = source;
                    }
                    else {
                        this.overrideTables[0][j] = rows[i][j];
                    }
                }
            }
            else if (rows[i][0] == -2) {
                this.overrideTables[1] = new short[rows[i].length];
                for (int k = 0; k < rows[i].length; ++k) {
                    if (k == 0) {
                        this.overrideTables[1][k] = source;
                    }
                    else {
                        this.overrideTables[1][k] = rows[i][k];
                    }
                }
            }
            else if (rows[i][0] == -3) {
                this.overrideTables[2] = new short[rows[i].length];
                for (int l = 0; l < rows[i].length; ++l) {
                    if (l == 0) {
                        this.overrideTables[2][l] = source;
                    }
                    else {
                        this.overrideTables[2][l] = rows[i][l];
                    }
                }
            }
        }
    }
    
    /**
     * Advances this fighter by one frame. In order, it settles win, lose and tie, ticks the
     * per-frame timers, samples input, and runs override table 0. It then runs the current state's
     * header and controllers, followed by override tables 1 and 2, applies velocity and clamping,
     * and resets the short-lived effects whose timers ran out. update() is re-entered from
     * runController and applyHit on a state change, and updateDepth above zero marks that
     * nested pass.
     */
    public final void update() {
        boolean inCommon = false;
        boolean inDef = false;
        int commonIndex = 0;
        // Win check: the opponent is down while this fighter still lives, or time has run out with
        // this fighter ahead. fightPhase 3 marks the round as decided, so this block and the two
        // below run once per round.
        if (((this.life > 0 && this.opponent.life <= 0) || (BattleCanvas.roundTime <= 0 && this.life > this.opponent.life)) && this.fightPhase != 3) {
            // A decided round is counted by each fighter's own update(), so both roundNumber
            // values advance.
            ++this.roundNumber;
            ++this.roundsWon;
            this.winFlag = 1;
            this.fightPhase = 3;
            // While inputBlocked is set, the outer pass releases the keys instead of sampling
            // them.
            BattleCanvas.inputBlocked = true;
            this.pauseTime = 20;
            this.params[18] = 0;
            BattleCanvas.flashScreen = true;
            if (BattleCanvas.roundTime > 0) {
                // roundNumber counts decided rounds and roundsWon counts rounds won. Two wins, or
                // any win in gameMode 1, set stopMusicPending. A win on time never sets it, because
                // roundTime must still be positive.
                if (this.roundNumber >= 2 && this.roundsWon >= 2) {
                    BattleCanvas.stopMusicPending = true;
                }
                else if (BattleCanvas.gameMode == 1 && this.roundsWon > 0) {
                    BattleCanvas.stopMusicPending = true;
                }
            }
        }
        else if (this.opponent.winFlag == 1 && this.fightPhase != 3) {
            ++this.roundNumber;
            this.loseFlag = 1;
            this.fightPhase = 3;
            BattleCanvas.inputBlocked = true;
            this.pauseTime = 20;
            this.params[18] = 0;
            BattleCanvas.flashScreen = true;
        }
        else if (((this.life == 0 && this.opponent.life == 0) || (BattleCanvas.roundTime <= 0 && this.life == this.opponent.life)) && this.fightPhase != 3) {
            ++this.roundNumber;
            this.tieFlag = 1;
            this.fightPhase = 3;
            this.params[18] = 0;
        }
        if (this.fightPhase == 3) {
            // savedLife is taken before any controller runs. Restoring it at the end of update()
            // and in applyHit undoes damage dealt after the decision.
            this.savedLife = this.life;
        }
        // isStateChanged is set by a state change in an earlier pass. The flags are therefore
        // cleared on the next pass, including the nested one that runs the new state.
        if (this.isStateChanged) {
            this.isStateChanged = false;
            this.moveContactFlag = 0;
            this.moveGuardedFlag = 0;
            this.moveHitFlag = 0;
        }
        // moveType 1280 is the state in which this fighter is being hit. Its own hit
        // pause and stop counters are cleared so they cannot carry over.
        if (this.moveType == 1280) {
            this.stopTime = 0;
            this.continueTimer = 0;
        }
        // The combo and juggle counters reset as soon as the opponent leaves moveType 1280.
        if (this.opponent.moveType != 1280) {
            this.comboCount = 0;
            this.juggleCount = 0;
        }
        // Both counts are set by applyHit on the opponent, and the flags it cleared come back here
        // once the counts run out.
        if (this.hitPauseCount <= 0) {
            this.hitPauseOverFlag = 1;
        }
        if (this.hitTimeCount <= 0) {
            this.hitOverFlag = 1;
        }
        // The outer pass ticks timers and samples input. stateSkipFlag skips all of this once
        // after the fighter is hit, so a fighter hit by the opponent this frame neither ticks its
        // timers nor reads keys until its next update.
        if (this.updateDepth == 0 && !this.stateSkipFlag) {
            for (int i = 0; i < this.projIds.length; ++i) {
                if (this.projHitPause[i] > 0) {
                    --this.projHitPause[i];
                }
            }
            if (this.posFreezeTime > 0) {
                --this.posFreezeTime;
            }
            if (this.defenceMulTime > 0) {
                --this.defenceMulTime;
            }
            if (this.attackMulTime > 0) {
                --this.attackMulTime;
            }
            if (this.keyHoldTime > 0) {
                --this.keyHoldTime;
            }
            if (this.bindTime > 0) {
                --this.bindTime;
            }
            if (this.assertSpecialTime > 0) {
                --this.assertSpecialTime;
            }
            if (this.hitFilterTime > 0) {
                --this.hitFilterTime;
            }
            if (this.customRectTime > 0) {
                --this.customRectTime;
            }
            if (this.pushSetTime > 0) {
                --this.pushSetTime;
            }
            // While input is blocked, every key is released on each frame, so the script sees no
            // presses.
            if (BattleCanvas.inputBlocked) {
                this.resetKeys();
            }
            else if (BattleCanvas.gameMode == 8) {
                // Tutorial mode only reads the keys taught in the current step
                switch (BattleCanvas.teachPhase) {
                    case 0: {
                        if (this.keyNum6 == 0 || this.keyHoldTime <= 0) {
                            // Each latched key value is trueValue (256) or 0, so script conditions can
                            // use it directly as a fixed-point boolean.
                            this.keyNum6 = (((BattleCanvas.keys & 0x2008) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum4 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum4 = (((BattleCanvas.keys & 0x804) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    // Keys that the current step does not read keep their previous latched value.
                    // That value is 0 once resetKeys has cleared them at the end of a frame
                    // without a hold.
                    case 1: {
                        if (this.keyNum6 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum6 = (((BattleCanvas.keys & 0x2008) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum4 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum4 = (((BattleCanvas.keys & 0x804) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum5 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum5 = (((BattleCanvas.keys & 0x1010) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.keyNum1 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum1 = (((BattleCanvas.keys & 0x100) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum2 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum2 = (((BattleCanvas.keys & 0x201) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum3 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum3 = (((BattleCanvas.keys & 0x400) != 0x0) ? this.trueValue : 0);
                        }
                        if (this.keyNum5 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum5 = (((BattleCanvas.keys & 0x1010) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.keyNum7 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum7 = (((BattleCanvas.keys & 0x4000) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.keyNum9 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum9 = (((BattleCanvas.keys & 0x10000) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.keyNum8 == 0 || this.keyHoldTime <= 0) {
                            this.keyNum8 = (((BattleCanvas.keys & 0x8002) != 0x0) ? this.trueValue : 0);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                // All twelve keys are latched here. A fresh sample replaces a key only when it is
                // 0 or no hold is active, so a held latch is never dropped early.
                if (this.keyNum6 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum6 = (((BattleCanvas.keys & 0x2008) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum4 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum4 = (((BattleCanvas.keys & 0x804) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum2 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum2 = (((BattleCanvas.keys & 0x201) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum3 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum3 = (((BattleCanvas.keys & 0x400) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum1 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum1 = (((BattleCanvas.keys & 0x100) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum8 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum8 = (((BattleCanvas.keys & 0x8002) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum9 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum9 = (((BattleCanvas.keys & 0x10000) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum7 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum7 = (((BattleCanvas.keys & 0x4000) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum5 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum5 = (((BattleCanvas.keys & 0x1010) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyNum0 == 0 || this.keyHoldTime <= 0) {
                    this.keyNum0 = (((BattleCanvas.keys & 0x20000) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyStar == 0 || this.keyHoldTime <= 0) {
                    this.keyStar = (((BattleCanvas.keys & 0x40000) != 0x0) ? this.trueValue : 0);
                }
                if (this.keyPound == 0 || this.keyHoldTime <= 0) {
                    this.keyPound = (((BattleCanvas.keys & 0x80000) != 0x0) ? this.trueValue : 0);
                }
            }
            // Only the outer pass copies pendingState into curState. Changes requested from a header or
            // an override slot take effect here, on the next frame.
            this.curState = this.pendingState;
            // Override table 0 runs after the state copy so it sees the new state. Nested passes
            // skip it, which keeps it to one run per frame.
            this.runOverride(0);
        }
        // stateSkipFlag lasts for a single update() call.
        this.stateSkipFlag = false;
        this.inStateLoop = true;
        int defIndex;
        // Fighter-specific states are looked up first, so a state number defined both here and
        // in the shared common table uses the character's own definition.
        for (defIndex = 0; defIndex < this.defIndexTable.length; ++defIndex) {
            if (this.defIndexTable[defIndex][0] == this.curState) {
                inDef = true;
                break;
            }
        }
        // A state found in neither table runs no header and no controllers this frame, and
        // update() goes on to the timer and movement steps.
        if (!inDef) {
            for (commonIndex = 0; commonIndex < BattleCanvas.commonDefIndex.length; ++commonIndex) {
                if (BattleCanvas.commonDefIndex[commonIndex][0] == this.curState) {
                    inCommon = true;
                    break;
                }
            }
        }
        if (inCommon) {
            // The header controller (type 58) runs only on the first frame of a state. The firedMarkers
            // array is sized to that state's controller count and starts all zero, so every
            // controller may fire once again.
            if (this.stateSubTime == 0) {
                this.firedMarkers = new int[BattleCanvas.commonDefIndex[commonIndex][2]];
                this.curDataTable = BattleCanvas.commonData;
                this.curTriggerTable = BattleCanvas.commonTrigger;
                // Slot -2 marks the header call so that a state change it triggers only updates
                // pendingState.
                this.runController(BattleCanvas.commonDefIndex[commonIndex][1], (byte)58, -2);
            }
            // Outside moveType 512 any attack stop is cancelled every frame, so stopTime and
            // continueTimer only hold while this fighter stays in that mode.
            if (this.moveType != 512) {
                this.stopTime = 0;
                this.continueTimer = 0;
            }
            // k is the controller's position within the state and also its firedMarkers slot. It
            // stays below the count that sized firedMarkers on the first frame.
            for (int k = 0; k < BattleCanvas.commonDefIndex[commonIndex][2]; ++k) {
                // The tables are set again for every controller, because runController reads both
                // through the index it receives.
                this.curDataTable = BattleCanvas.commonData;
                this.curTriggerTable = BattleCanvas.commonTrigger;
                this.runController(BattleCanvas.commonDefIndex[commonIndex][3 + (k << 1)], (byte)BattleCanvas.commonDefIndex[commonIndex][4 + (k << 1)], k);
                // inStateLoop is cleared when a nested update() finishes, which marks that a state
                // change has already run the new state. The rest of the old state's controllers
                // must not run after that.
                if (!this.inStateLoop) {
                    break;
                }
            }
        }
        else if (inDef) {
            if (this.stateSubTime == 0) {
                this.firedMarkers = new int[this.defIndexTable[defIndex][2]];
                this.curDataTable = this.dataTable;
                this.curTriggerTable = this.triggerTable;
                this.runController(this.defIndexTable[defIndex][1], (byte)58, -2);
            }
            if (this.moveType != 512) {
                this.stopTime = 0;
                this.continueTimer = 0;
            }
            for (int k = 0; k < this.defIndexTable[defIndex][2]; ++k) {
                this.curDataTable = this.dataTable;
                this.curTriggerTable = this.triggerTable;
                this.runController(this.defIndexTable[defIndex][3 + (k << 1)], (byte)this.defIndexTable[defIndex][4 + (k << 1)], k);
                if (!this.inStateLoop) {
                    break;
                }
            }
        }
        this.inStateLoop = false;
        // Only the outer pass advances the stop timers, ends one-frame modifiers, runs override
        // tables 1 and 2 and moves the fighter, so a mid-frame state change does not repeat these
        // steps.
        if (this.updateDepth == 0) {
            if (this.stopTime > 0) {
                --this.stopTime;
            }
            if (this.continueTimer > 0) {
                --this.continueTimer;
            }
            // hitPauseCount keeps decrementing below zero. The hitPauseOverFlag and hitOverFlag resets
            // at the top of update() treat any value of 0 or less the same.
            if (this.stopTime <= 0) {
                // The hit time counts down only once the hit pause is over, and both counts wait
                // while stopTime holds the fighter.
                --this.hitPauseCount;
                if (this.hitPauseOverFlag != 0) {
                    --this.hitTimeCount;
                }
            }
            // A filter set with a time of n stays in force through the controllers of n frames and
            // is dropped at the end of the frame in which its time reaches 0.
            if (this.hitFilterTime <= 0) {
                this.hitByFilter = null;
                this.notHitByFilter = null;
            }
            // The defenceMul and attackMul multipliers fall back to 100 percent once their
            // one-frame window from a controller ends. A controller must re-fire every frame to
            // keep a multiplier in force.
            if (this.defenceMulTime <= 0) {
                this.defenceMul = 100;
            }
            if (this.attackMulTime <= 0) {
                this.attackMul = 100;
            }
            if (this.pushSetTime <= 0) {
                this.pushEnabled = true;
            }
            if (this.assertSpecialTime <= 0) {
                this.noJuggleLimit = false;
                this.unguardable = false;
            }
            // stateChanges is reset before override tables 1 and 2 so that a state change in them is
            // counted fresh. A non-zero value therefore means a state change was requested in this
            // frame's tail or by the opponent.
            this.stateChanges = 0;
            this.runOverride(1);
            this.runOverride(2);
            // Movement waits for the stop, a position freeze and the continue timer. velX is
            // applied along facing, so velX 3 facing -1 moves posX 3 to the left.
            if (this.stopTime <= 0 && this.posFreezeTime <= 0 && this.continueTimer <= 0) {
                if (this.velX != 0) {
                    // oldPosX and oldPosY record the position only on axes that are about to move,
                    // which is what makes clampPosition run after movement.
                    this.oldPosX = this.posX;
                }
                if (this.velY != 0) {
                    this.oldPosY = this.posY;
                }
                this.posX += this.velX * this.facing;
                this.posY += this.velY;
            }
            // Clamping runs after movement, so the limits and pushing see this frame's position.
            this.clampPosition();
            // posShiftX and posShiftY are the position relative to the point (88, 132).
            // Controller type 32 uses the same origin to set the position back.
            this.posShiftX = this.posX - 88;
            this.posShiftY = this.posY - 132;
            // A negative facingDistance means the opponent is behind. A state header whose last
            // value is positive then turns the fighter on the state's first frame.
            this.facingDistance = (this.opponent.posX - this.posX) * this.facing;
            // Clears the projectile hit flags, but only for slots 0 and 1. Slots 2 to 4 keep their
            // value from earlier frames.
            this.projHitState[1] = 0;
            this.projHitState[0] = 0;
            // The width additions from controller type 57 last only as long as customRectTime,
            // here and in computeBounds.
            if (this.customRectTime <= 0) {
                this.edgeFrontAdd = 0;
                this.edgeBackAdd = 0;
                this.bodyFrontAdd = 0;
                this.bodyBackAdd = 0;
            }
            // Releasing the keys here makes the next frame sample them fresh, unless a hold from a
            // hit stop is still running.
            if (this.keyHoldTime <= 0) {
                this.resetKeys();
            }
        }
        // fallFlag only means something while this fighter is being hit, so it is cleared in any
        // other mode.
        if (this.moveType != 1280) {
            this.fallFlag = 0;
        }
        // This runs every frame once roundTime reaches 0, so pauses and freezes set by controllers
        // are undone again each frame after time runs out.
        if (BattleCanvas.roundTime <= 0) {
            this.timeOverFlag = 1;
            BattleCanvas.flashScreen = false;
            BattleCanvas.gameFrozen = false;
            this.pauseTime = 0;
        }
        if (this.fightPhase == 3) {
            this.life = this.savedLife;
        }
        // The introPending handoff happens once, when both fighters first reach state 0.
        // screenLocked guards against repeating it.
        if (BattleCanvas.playerOne.curState == 0 && BattleCanvas.playerTwo.curState == 0 && !BattleCanvas.screenLocked) {
            BattleCanvas.introPending = true;
            BattleCanvas.timerRunning = false;
            BattleCanvas.screenLocked = true;
        }
        // This is set every frame while the fighter stays in state 190, the state both fields
        // start in.
        if (this.curState == 190) {
            BattleCanvas.readyGo = true;
        }
    }
    
    /**
     * Runs one of the three override tables from copyOverrideRows for every frame. Table 0 runs
     * before the current state and tables 1 and 2 after it. The first entry of each table says
     * where its controllers come from: 1 means the shared common table and 2 means this
     * character's table. The slot passed is -1, -2 or -3, so these controllers never record a
     * fired marker and can act every frame.
     */
    private void runOverride(final int table) {
        // Tables 0, 1 and 2 map to slots -1, -2 and -3. Slot -3 is also one of the slots for which
        // a state change only updates pendingState.
        final int slot = -(table + 1);
        // The table keeps the layout of a state row. Entry 2 is the controller count, and entries
        // 3 + 2i and 4 + 2i are the index and type of controller i.
        if (this.overrideTables[table][0] == 1) {
            for (int i = 0; i < this.overrideTables[table][2]; ++i) {
                this.curDataTable = BattleCanvas.commonData;
                this.curTriggerTable = BattleCanvas.commonTrigger;
                this.runController(this.overrideTables[table][3 + (i << 1)], (byte)this.overrideTables[table][4 + (i << 1)], slot);
            }
        }
        else if (this.overrideTables[table][0] == 2) {
            for (int j = 0; j < this.overrideTables[table][2]; ++j) {
                this.curDataTable = this.dataTable;
                this.curTriggerTable = this.triggerTable;
                this.runController(this.overrideTables[table][3 + (j << 1)], (byte)this.overrideTables[table][4 + (j << 1)], slot);
            }
        }
        else {
            System.out.println("No Find NegaIndex!!!");
        }
    }
    
    /**
     * Evaluates one token row to a fixed-point int. Tokens come as (kind, value) pairs in postfix
     * order. The first pass turns each into a tagged entry on exprStack (8 for an operand, 4 for
     * an operator), reading variables and functions as it goes. The second pass runs them as a
     * stack machine on resultStack. skipFirst skips entry 0, which holds a trigger group number or
     * the animation reference marker. For example, the operands 768 and 1024 followed by operator
     * 8 give 1792 (3.0 + 4.0 = 7.0).
     */
    private int evalExpression(final int[] tokens, final boolean skipFirst) {
        this.exprStack.reset(tokens.length + 1);
        if (skipFirst) {
            this.exprPos = 1;
        }
        else {
            this.exprPos = 0;
        }
        while (this.exprPos < tokens.length) {
            switch (tokens[this.exprPos++]) {
                // Kinds 0, 5 and 8 push their value as a literal, and kind 4 pushes an operator
                // code. Kinds 1 and 2 read a variable or function of this fighter, and kinds 7 and
                // 6 do the same for the opponent.
                case 0: {
                    this.exprStack.push(8);
                    this.exprStack.push(tokens[this.exprPos++]);
                    continue;
                }
                case 1: {
                    this.exprStack.push(8);
                    this.exprStack.push(this.readVariable(tokens[this.exprPos++], this));
                    continue;
                }
                case 2: {
                    this.exprStack.push(8);
                    // Functions may consume a variable number of following entries. readFunction
                    // advances exprPos itself.
                    this.exprStack.push(this.readFunction(tokens, tokens[this.exprPos++], this));
                    continue;
                }
                // Kind 3 consumes no value and adds nothing to the stack.
                case 3: {
                    continue;
                }
                case 4: {
                    this.exprStack.push(4);
                    this.exprStack.push(tokens[this.exprPos++]);
                    continue;
                }
                case 5: {
                    this.exprStack.push(8);
                    this.exprStack.push(tokens[this.exprPos++]);
                    continue;
                }
                case 6: {
                    this.exprStack.push(8);
                    this.exprStack.push(this.readFunction(tokens, tokens[this.exprPos++], this.opponent));
                    continue;
                }
                case 7: {
                    this.exprStack.push(8);
                    this.exprStack.push(this.readVariable(tokens[this.exprPos++], this.opponent));
                    continue;
                }
                case 8: {
                    this.exprStack.push(8);
                    this.exprStack.push(tokens[this.exprPos++]);
                    continue;
                }
                // Kind 9 yields the raw value 1, not fixed-point 1.0 (256). Controllers and
                // buildHitDef test for exactly this value to mean a parameter was not given.
                case 9: {
                    this.exprStack.push(8);
                    this.exprStack.push(1);
                    continue;
                }
                default: {
                    System.out.println("No Find ExpressionType");
                    continue;
                }
            }
        }
        // Tokens were pushed as (kind, value) pairs; 4 = operator, 8 = operand
        final int count = this.exprStack.size();
        // Each operand adds a value and each operator removes two and adds one, so at most count /
        // 2 values are on the stack at once.
        this.resultStack.reset(count / 2);
        for (int i = 0; i < count / 2; ++i) {
            switch (this.exprStack.read()) {
                case 4: {
                    final int operator = this.exprStack.read();
                    // The right operand is popped first, so the tokens for a b minus give a - b.
                    final int right = this.resultStack.pop();
                    final int left = this.resultStack.pop();
                    int result;
                    switch (operator) {
                        case 0: {
                            // Logical and comparison results are trueValue or 0. Only a value
                            // above 0 counts as true, so a negative operand counts as false for
                            // AND and OR.
                            result = ((left > 0 && right > 0) ? this.trueValue : 0);
                            break;
                        }
                        case 1: {
                            result = ((left > 0 || right > 0) ? this.trueValue : 0);
                            break;
                        }
                        case 2: {
                            result = ((left == right) ? this.trueValue : 0);
                            break;
                        }
                        case 3: {
                            result = ((left != right) ? this.trueValue : 0);
                            break;
                        }
                        case 4: {
                            result = ((left < right) ? this.trueValue : 0);
                            break;
                        }
                        case 5: {
                            result = ((left <= right) ? this.trueValue : 0);
                            break;
                        }
                        case 6: {
                            result = ((left > right) ? this.trueValue : 0);
                            break;
                        }
                        case 7: {
                            result = ((left >= right) ? this.trueValue : 0);
                            break;
                        }
                        case 8: {
                            result = left + right;
                            break;
                        }
                        case 9: {
                            result = left - right;
                            break;
                        }
                        case 10: {
                            // The product carries 16 fraction bits, so it is shifted back down.
                            // 512 * 768 (2.0 * 3.0) is 393216, and shifting gives 1536 (6.0).
                            result = left * right >> this.fixedShift;
                            break;
                        }
                        case 11: {
                            // The divisor is first reduced to a whole number, so 1536 / 512 (6.0 /
                            // 2.0) becomes 1536 / 2 = 768 (3.0). A divisor must be at least 1.0 in
                            // magnitude, because anything smaller shifts to 0.
                            result = left / (right >> this.fixedShift);
                            break;
                        }
                        case 12: {
                            // Both operands keep their scale, so the remainder stays in fixed
                            // point. 1280 % 512 (5.0 mod 2.0) is 256 (1.0).
                            result = left % right;
                            break;
                        }
                        default: {
                            System.out.println("ResultComput()  No Find Sign!!!");
                            result = 0;
                            break;
                        }
                    }
                    this.resultStack.push(result);
                    break;
                }
                case 8: {
                    this.resultStack.push(this.exprStack.read());
                    break;
                }
                default: {
                    System.out.println("resultStack error!!");
                    break;
                }
            }
        }
        // The last value on the stack is the result of the whole row.
        return this.resultStack.pop();
    }
    
    /**
     * Returns a fighter attribute for the expression evaluator, almost always shifted into fixed
     * point. Cases 23 (moveType) and 40 (stateType) return the raw value, because those fields
     * are already stored in the same scaled form the scripts compare against (for example 512 and
     * 1280). fighter may be this fighter or its opponent.
     */
    private int readVariable(final int id, final Fighter fighter) {
        switch (id) {
            case 0: {
                return fighter.animNo << this.fixedShift;
            }
            case 1: {
                // Variable 1 reports 1 while the sprite is not flipped, so it is the inverse of
                // SpriteAnim.flipped.
                if (fighter.sprite.flipped) {
                    fighter.unflippedFlag = 0;
                }
                else {
                    fighter.unflippedFlag = 1;
                }
                return fighter.unflippedFlag << this.fixedShift;
            }
            case 2: {
                return fighter.backEdgeDist << this.fixedShift;
            }
            case 3: {
                System.out.println("xxxxxxxx");
                return fighter.flagC << this.fixedShift;
            }
            case 4: {
                return fighter.ctrl << this.fixedShift;
            }
            case 5: {
                return fighter.tieFlag << this.fixedShift;
            }
            case 6: {
                return fighter.frontEdgeDist << this.fixedShift;
            }
            case 7: {
                return BattleCanvas.frameCounter << this.fixedShift;
            }
            case 8: {
                return fighter.comboCount << this.fixedShift;
            }
            case 9: {
                return fighter.fallFlag << this.fixedShift;
            }
            case 10: {
                return fighter.hitOverFlag << this.fixedShift;
            }
            case 11: {
                return fighter.stopTime << this.fixedShift;
            }
            case 12: {
                return fighter.hitPauseOverFlag << this.fixedShift;
            }
            case 13: {
                return fighter.hitVelX << this.fixedShift;
            }
            case 14: {
                return fighter.hitVelY << this.fixedShift;
            }
            case 15: {
                System.out.println("xxxxxxxxxx");
                return 0;
            }
            case 16: {
                return fighter.life << this.fixedShift;
            }
            case 17: {
                return fighter.maxLife << this.fixedShift;
            }
            case 18: {
                return fighter.loseFlag << this.fixedShift;
            }
            case 19: {
                return fighter.hitFlag << this.fixedShift;
            }
            case 20: {
                return fighter.moveContactFlag << this.fixedShift;
            }
            case 21: {
                return fighter.moveGuardedFlag << this.fixedShift;
            }
            case 22: {
                return fighter.moveHitFlag << this.fixedShift;
            }
            case 23: {
                return fighter.moveType;
            }
            case 24: {
                return fighter.projDrawCount << this.fixedShift;
            }
            case 25: {
                // Variables 25 and 26 recompute the distance on each read rather than using the
                // copy taken at the end of the last frame, so they see positions changed earlier
                // in this frame.
                fighter.facingDistance = (fighter.opponent.posX - fighter.posX) * fighter.facing;
                return fighter.facingDistance << this.fixedShift;
            }
            case 26: {
                fighter.opponentDistY = fighter.opponent.posY - fighter.posY;
                return fighter.opponentDistY << this.fixedShift;
            }
            case 27: {
                return 0;
            }
            case 28: {
                return 0;
            }
            case 29: {
                return fighter.posShiftX << this.fixedShift;
            }
            case 30: {
                return fighter.posShiftY << this.fixedShift;
            }
            case 31: {
                return fighter.powerLevel << this.fixedShift;
            }
            case 32: {
                return fighter.powerMax << this.fixedShift;
            }
            case 33: {
                return fighter.prevState << this.fixedShift;
            }
            case 34: {
                return BattleCanvas.randomInt(0, 99) << this.fixedShift;
            }
            case 35: {
                return fighter.roundNumber << this.fixedShift;
            }
            case 36: {
                return fighter.fightPhase << this.fixedShift;
            }
            case 37: {
                // The X position is returned in screen space: the scroll is added in pixels
                // before the shift.
                return (fighter.posX + BattleCanvas.mapOffsetX) << this.fixedShift;
            }
            case 38: {
                return fighter.posY << this.fixedShift;
            }
            case 39: {
                return fighter.curState << this.fixedShift;
            }
            case 40: {
                return fighter.stateType;
            }
            case 41: {
                return fighter.teamSide << this.fixedShift;
            }
            case 42: {
                return fighter.stateSubTime << this.fixedShift;
            }
            case 43: {
                System.out.println("xxxxxxxxxxxxx");
                try {
                    throw new Exception();
                }
                catch (Exception e) {
                    System.out.println("error!! no UniqHitCount");
                    e.printStackTrace();
                    break;
                }
            }
            case 44: {
                return fighter.velX << this.fixedShift;
            }
            case 45: {
                return fighter.velY << this.fixedShift;
            }
            case 46: {
                return fighter.winFlag << this.fixedShift;
            }
            case 47: {
                return fighter.characterId << this.fixedShift;
            }
            case 48: {
                return fighter.facing << this.fixedShift;
            }
            default: {
                break;
            }
        }
        System.out.println("No Find Variable !!");
        return 0;
    }
    
    /**
     * Evaluates the script function id on fighter. On entry, exprPos points just past the
     * function id, at the function's arguments. Each case must advance exprPos past exactly its
     * own arguments, or the caller will read the rest of the expression out of step. Cases that
     * end in break log an error and return 0.
     */
    private int readFunction(final int[] tokens, final int id, final Fighter fighter) {
        switch (id) {
            case 0: {
                // Case 0 reads three arguments. Each is a kind entry followed by a value: a
                // fixed-point literal (8), a raw value (4), or a variable (1) followed by a sign
                // entry that negates it when it is 1. Only the first argument is compared, so
                // argument 3.0 is true while the sprite shows frame 2.
                final int[] args = new int[3];
                for (int i = 3; i > 0; --i) {
                    if (tokens[this.exprPos] == 8) {
                        args[3 - i] = tokens[++this.exprPos] >> this.fixedShift;
                    }
                    else if (tokens[this.exprPos] == 4) {
                        args[3 - i] = tokens[++this.exprPos];
                    }
                    else if (tokens[this.exprPos] == 1) {
                        args[3 - i] = this.readVariable(tokens[++this.exprPos], fighter) >> this.fixedShift;
                        if (tokens[++this.exprPos] == 1) {
                            args[3 - i] = -args[3 - i];
                        }
                    }
                    ++this.exprPos;
                }
                // Animation element numbers in the script start at 1, while SpriteAnim.frame starts at 0.
                if (fighter.sprite.frame == args[0] - 1) {
                    return this.trueValue;
                }
                return 0;
            }
            case 1: {
                // Case 1 returns a constTable entry as stored, already in fixed point, and
                // consumes a single entry.
                return fighter.constTable[tokens[this.exprPos++]];
            }
            case 2: {
                // Case 2 reads one selector entry. Selector 8 picks the animation type, 81 the hit
                // type, 82 the damage, 83 the upward value, and 22, 23, 29 and 31 single stored
                // fields.
                if (tokens[this.exprPos] == 8) {
                    ++this.exprPos;
                    // States 5000 and 5080 and the range 130 to 158 use groundAnimType. Other states use
                    // fallAnimType if the fighter is falling, airAnimType in states 5020 and 5090, and
                    // otherwise -1. These fields are copied from the attacker's hit data in
                    // applyHit.
                    if (fighter.curState != 5000 && fighter.curState != 5080 && (fighter.curState <= 129 || fighter.curState >= 159)) {
                        if (fighter.fallFlag == 1) {
                            return (fighter.fallAnimType << this.fixedShift) - 14;
                        }
                        if (fighter.curState != 5020 && fighter.curState != 5090) {
                            return -1;
                        }
                        return (fighter.airAnimType << this.fixedShift) - 14;
                    }
                    return (fighter.groundAnimType << this.fixedShift) - 14;
                }
                if (tokens[this.exprPos] == 81) {
                    ++this.exprPos;
                    if (fighter.curState == 5000 || fighter.curState == 5080 || (fighter.curState > 129 && fighter.curState < 159)) {
                        // Subtraction binds tighter than the shift, so 19 is taken from the type
                        // before it is scaled.
                        return fighter.groundHitType - 19 << this.fixedShift;
                    }
                    if (fighter.curState == 5020 || fighter.curState == 5090) {
                        return fighter.airHitType - 19 << this.fixedShift;
                    }
                }
                else {
                    if (tokens[this.exprPos] == 82) {
                        ++this.exprPos;
                        // States 130 to 158 report the guard damage, and every other state reports
                        // the hit damage.
                        if (fighter.curState > 129 && fighter.curState < 159) {
                            return fighter.guardDamage << this.fixedShift;
                        }
                        return fighter.hitDamage << this.fixedShift;
                    }
                    if (tokens[this.exprPos] == 22) {
                        ++this.exprPos;
                        return fighter.groundHitType - 19 << this.fixedShift;
                    }
                    if (tokens[this.exprPos] == 23) {
                        ++this.exprPos;
                        return fighter.airHitType - 19 << this.fixedShift;
                    }
                    if (tokens[this.exprPos] == 83) {
                        ++this.exprPos;
                        if (fighter.curState > 129 && fighter.curState < 159) {
                            return fighter.hitBackUp << this.fixedShift;
                        }
                        return fighter.hitBackZVel << this.fixedShift;
                    }
                    if (tokens[this.exprPos] == 29) {
                        ++this.exprPos;
                        return fighter.hitbackVelX << this.fixedShift;
                    }
                    if (tokens[this.exprPos] == 31) {
                        ++this.exprPos;
                        return fighter.hitbackVelY << this.fixedShift;
                    }
                }
                // A selector with no value for the current state, or an unknown selector, ends
                // here, and the function returns 0.
                ++this.exprPos;
                break;
            }
            case 3: {
                System.out.println("xxxxxxx");
                break;
            }
            case 4: {
                int count = 0;
                // The first entry skipped is the kind entry in front of the id value.
                ++this.exprPos;
                for (int k = 0; k < fighter.effIds.length; ++k) {
                    // Counts effects whose id equals the integer argument. Free slots hold id 0,
                    // so an argument of 0 counts the free slots.
                    if (fighter.effIds[k] == tokens[this.exprPos] >> this.fixedShift) {
                        ++count;
                    }
                }
                ++this.exprPos;
                return count << this.fixedShift;
            }
            case 5: {
                System.out.println("xxxxxxx");
                break;
            }
            case 6: {
                System.out.println("xxxxxxx");
                break;
            }
            case 7: {
                System.out.println("xxxxxxx");
                break;
            }
            case 8: {
                System.out.println("xxxxxxx");
                break;
            }
            case 9: {
                boolean found = false;
                // The arguments are a kind entry, the projectile id, another kind entry and the
                // hit state. When one slot matches, or none does, each exit leaves exprPos just
                // past the hit state.
                ++this.exprPos;
                for (int j = 0; j < this.projIds.length; ++j) {
                    if (this.projIds[j] == tokens[this.exprPos] >> this.fixedShift) {
                        this.exprPos += 2;
                        found = true;
                        // This always reads this fighter's projectiles, even when the function was
                        // called on the opponent.
                        if (this.projHitState[j] == tokens[this.exprPos] >> this.fixedShift) {
                            ++this.exprPos;
                            return this.trueValue;
                        }
                    }
                }
                if (found) {
                    ++this.exprPos;
                }
                else {
                    this.exprPos += 3;
                }
                return 0;
            }
            case 10: {
                System.out.println("xxxxxxx");
                break;
            }
            case 11: {
                // Only a literal index (kind 8) is accepted. An index of 2.0 (512) returns
                // params[2] in fixed point.
                if (tokens[this.exprPos++] == 8) {
                    return fighter.params[tokens[this.exprPos++] >> this.fixedShift] << this.fixedShift;
                }
                break;
            }
            case 12: {
                // In teamSide 2 all key queries read as released, and their two argument entries
                // are skipped without being evaluated.
                if (this.teamSide == 2) {
                    this.exprPos += 2;
                    return 0;
                }
                if (tokens[this.exprPos++] == 8) {
                    // Function 12 is the edge test (mode 0), 13 the held state, 14 the inverse of
                    // the edge test, and 15 the double tap.
                    return this.getKeyState(tokens[this.exprPos++] >> this.fixedShift, 0);
                }
                break;
            }
            case 13: {
                if (this.teamSide == 2) {
                    this.exprPos += 2;
                    return 0;
                }
                if (tokens[this.exprPos++] == 8) {
                    return this.getKeyState(tokens[this.exprPos++] >> this.fixedShift, 1);
                }
                break;
            }
            case 14: {
                if (this.teamSide == 2) {
                    this.exprPos += 2;
                    return 0;
                }
                if (tokens[this.exprPos++] == 8) {
                    // Because the edge test returns 0 when the keys are unchanged, function 14 is
                    // also true on any frame where nothing changed and no hold is active.
                    if (this.getKeyState(tokens[this.exprPos++] >> this.fixedShift, 0) == 0) {
                        return this.trueValue;
                    }
                    return 0;
                }
                break;
            }
            case 15: {
                if (this.teamSide == 2) {
                    this.exprPos += 2;
                    return 0;
                }
                if (tokens[this.exprPos++] == 8) {
                    return this.getKeyState(tokens[this.exprPos++] >> this.fixedShift, 15);
                }
                break;
            }
            case 16: {
                System.out.println("xxxxxxx");
                break;
            }
            case 17: {
                System.out.println("xxxxxxx");
                break;
            }
            default: {
                break;
            }
        }
        System.out.println("Funcation Return Value Error!!");
        return 0;
    }
    
    /**
     * Runs one state controller. Its trigger rows are evaluated into six trigger groups, and the
     * controller fires when group 0 holds (or is absent) and some other group holds. After firing,
     * it applies the effect chosen by type. A slot of -1, -2 or -3 marks a call from the override
     * tables or a state header; any other slot indexes firedMarkers, so it must be below the controller
     * count the state was entered with.
     */
    private void runController(final int index, final byte type, final int slot) {
        int[] values = null;
        // The six stacks are shared by every controller, so they are emptied before this
        // controller's triggers are evaluated.
        for (int i = 0; i < this.triggerGroups.length; ++i) {
            this.triggerGroups[i].reset(10);
        }
        for (int j = 0; j < this.curTriggerTable[index].length; ++j) {
            // Within a group, evaluation stops once the top value is 0, since the group is already
            // false. Later rows of that group, and any side effects of their variable reads, are
            // skipped.
            if (!this.triggerGroups[this.curTriggerTable[index][j][0]].assigned || this.triggerGroups[this.curTriggerTable[index][j][0]].top() != 0) {
                this.triggerGroups[this.curTriggerTable[index][j][0]].push(this.evalExpression(this.curTriggerTable[index][j], true));
                this.triggerGroups[this.curTriggerTable[index][j][0]].assigned = true;
            }
        }
        // Each assigned group collapses to 1 when all its values are non-zero and to 0 otherwise.
        // For example, the values 256 and 0 give 0.
        for (int k = 0; k < this.triggerGroups.length; ++k) {
            if (this.triggerGroups[k].assigned) {
                int allTrue = 1;
                boolean empty = true;
                while (this.triggerGroups[k].size() > 0) {
                    empty = false;
                    if (this.triggerGroups[k].pop() == 0) {
                        allTrue = 0;
                    }
                }
                if (!empty) {
                    this.triggerGroups[k].push(allTrue);
                }
            }
        }
        // Trigger group 0 must hold; any other group that holds fires the controller
        boolean triggered = false;
        for (int l = 0; l < this.triggerGroups.length; ++l) {
            if (l != 0) {
                if (this.triggerGroups[l].size() > 0 && this.triggerGroups[l].pop() != 0) {
                    triggered = true;
                    break;
                }
            }
            else if (this.triggerGroups[l].size() > 0 && this.triggerGroups[l].pop() == 0) {
                break;
            }
        }
        if (triggered) {
            // A controller whose firedMarkers entry is already non-zero has fired once in this state
            // and is skipped. firedMarkers is rebuilt only when stateSubTime is 0, so each numbered
            // controller acts at most once per state entry.
            if (slot != -1 && slot != -2 && slot != -3 && this.firedMarkers[slot] != 0) {
                return;
            }
            // Each case first evaluates its parameters. Most then skip their effect while stopTime
            // is positive unless values[1] is non-zero. Types 26, 29, 38 and 58 have no such
            // check.
            switch (type) {
                case 0: {
                    values = this.evalParams(this.curDataTable[index], new int[7]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A time of 1 keeps the flags through the next frame's controllers. They are
                    // cleared at the end of that frame unless the controller fires again.
                    this.assertSpecialTime = 1;
                    // values[2] to values[6] are five flag slots, each compared against the same
                    // constants, so their order does not matter.
                    for (int m = 0; m < 5; ++m) {
                        switch (values[m + 2]) {
                            case 9728: {
                                this.noJuggleLimit = true;
                                break;
                            }
                            case 11776: {
                                this.unguardable = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The value becomes a whole percentage. For example, 150.0 (38400) gives 150,
                    // so damage is multiplied by 150 / 100.
                    this.attackMul = values[2] >> this.fixedShift;
                    this.attackMulTime = 1;
                    break;
                }
                case 2: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // animNo changes even when the sprite change is refused because a parameter
                    // was an animation reference.
                    this.animNo = values[2] >> this.fixedShift;
                    if (this.hasAnimRef) {
                        System.out.println("AnimF in ChangeAnim is Error!!");
                        break;
                    }
                    this.sprite.setAnim(this.animNo, this.facing < 0);
                    // The element number starts at 1 in the script, so element 1.0 gives frame 0.
                    this.sprite.frame = (values[3] >> this.fixedShift) - 1;
                    break;
                }
                case 3: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Type 3 is the same change applied to the opponent's animation and facing.
                    this.opponent.animNo = values[2] >> this.fixedShift;
                    if (this.hasAnimRef) {
                        System.out.println("AnimF in ChangeAnim is Error!!");
                        break;
                    }
                    this.opponent.sprite.setAnim(this.opponent.animNo, this.opponent.facing < 0);
                    this.opponent.sprite.frame = (values[3] >> this.fixedShift) - 1;
                    break;
                }
                case 4: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The armed move and its hit data are dropped, so an attack from the old state
                    // cannot connect in the new one. moveAttrs[1] returns to its starting value.
                    this.isStateChanged = true;
                    this.stopTime = 0;
                    this.moveHitArmed = false;
                    this.moveHitDef = null;
                    this.moveAttrs[1] = 12800;
                    this.prevState = this.curState;
                    this.pendingState = values[2] >> this.fixedShift;
                    // Slots -2 and -3 come from a state header and from the last override table.
                    // Those callers must not overwrite curState mid-run, so for them the change is
                    // only recorded in pendingState and counted in stateChanges. update() then copies
                    // pendingState into curState on its next pass.
                    if (slot != -2 && slot != -3) {
                        this.curState = this.pendingState;
                    }
                    else {
                        ++this.stateChanges;
                    }
                    // A stateSubTime of 0 makes update() rebuild firedMarkers and run the new
                    // state's header.
                    this.stateSubTime = 0;
                    // inStateLoop is true only while update() is walking the controllers of the
                    // current state. A state change at that point re-enters update() immediately,
                    // so the new state's header and controllers run in the same frame. updateDepth
                    // stays above zero during the nested call, which stops timers and movement
                    // from being advanced twice.
                    if (this.inStateLoop) {
                        ++this.updateDepth;
                        this.update();
                        --this.updateDepth;
                        // Returns rather than breaks so that the firedMarkers write at the end is
                        // skipped. firedMarkers now belongs to the state that was just entered.
                        return;
                    }
                    break;
                }
                case 5: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.ctrl = values[2] >> this.fixedShift;
                    break;
                }
                case 6: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.defenceMul = values[2] >> this.fixedShift;
                    this.defenceMulTime = 1;
                    break;
                }
                case 7: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxxxx");
                    break;
                }
                case 8: {
                    values = this.evalParams(this.curDataTable[index], new int[8]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A colour channel given as the raw marker 1 leaves all three flash colours as
                    // they were. Duration and mode are always set.
                    if (values[2] != 1 && values[3] != 1 && values[4] != 1) {
                        BattleCanvas.flashRed = values[2] >> this.fixedShift;
                        BattleCanvas.flashGreen = values[3] >> this.fixedShift;
                        BattleCanvas.flashBlue = values[4] >> this.fixedShift;
                    }
                    BattleCanvas.flashDuration = values[6] >> this.fixedShift;
                    BattleCanvas.flashMode = values[7] >> this.fixedShift;
                    break;
                }
                case 9: {
                    values = this.evalParams(this.curDataTable[index], new int[6]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    BattleCanvas.shakeTimer = values[2] >> this.fixedShift;
                    BattleCanvas.shakeAmount = values[4] >> this.fixedShift;
                    if (BattleCanvas.vibrationOn) {
                        // Display.vibrate takes milliseconds, so the device vibrates for up to
                        // three seconds when vibration is on.
                        CMIDlet.display.vibrate(3000);
                    }
                    break;
                }
                case 10: {
                    values = this.evalParams(this.curDataTable[index], new int[23]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The first slot with id 0 is taken. If none is free, the last pass picks the
                    // largest effAge, and ties go to the higher slot: ages 5, 9 and 9 pick slot 2.
                    int effSlot = 0;
                    for (int m = 0; m < this.effIds.length; ++m) {
                        if (this.effIds[m] == 0) {
                            effSlot = m;
                            break;
                        }
                        if (m == this.effIds.length - 1) {
                            // When all three effect slots are in use, one of them is reused,
                            // chosen by comparing their ages. Fewer than three effects never
                            // reach this line.
                            effSlot = this.effAge[0] > this.effAge[1] ? this.effAge[0] > this.effAge[2] ? 0 : 2 : this.effAge[1] > this.effAge[2] ? 1 : 2;
                        }
                    }
                    if (this.hasAnimRef) {
                        this.effSprites[effSlot].setAction(values[2] >> this.fixedShift);
                        this.effIds[effSlot] = values[3] >> this.fixedShift;
                        this.effOffset[effSlot << 1] = values[4] >> this.fixedShift;
                        this.effOffset[(effSlot << 1) + 1] = values[5] >> this.fixedShift;
                        // The position mode is kept in raw fixed-point form, because setEffectPos
                        // compares it against scaled constants such as 5888.
                        this.effPosType[effSlot] = values[6];
                        // effPos has room for an (x, y) pair per slot, so the pair for
                        // slot h starts at 2h.
                        setEffectPos(this, this.effPos, this.effPosType[effSlot], this.effOffset[effSlot << 1], this.effOffset[(effSlot << 1) + 1], effSlot << 1);
                        // effLife, the velocities and the other settings are stored as whole
                        // numbers for code outside this class to advance.
                        this.effLife[effSlot] = values[7] >> this.fixedShift;
                        this.effBindTime[effSlot] = values[9] >> this.fixedShift;
                        this.effVel[effSlot << 1] = values[10] >> this.fixedShift;
                        this.effVel[(effSlot << 1) + 1] = values[11] >> this.fixedShift;
                        this.effAccel[effSlot << 1] = values[12] >> this.fixedShift;
                        this.effAccel[(effSlot << 1) + 1] = values[13] >> this.fixedShift;
                        this.effDir[effSlot] = values[14] >> this.fixedShift;
                        this.effLayer[effSlot] = values[15] >> this.fixedShift;
                        this.effCancelOnHit[effSlot] = values[20] >> this.fixedShift;
                        this.effUnusedValue[effSlot] = values[21] >> this.fixedShift;
                        this.effIgnoreFreeze[effSlot] = values[22] >> this.fixedShift;
                        // A new effect starts at age 0, which also makes it the last choice for
                        // reuse.
                        this.effAge[effSlot] = 0;
                        break;
                    }
                    System.out.println("State Explod AnimF no Find !!");
                    break;
                }
                case 11: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    // Type 11 does nothing until applyHit has stored a non-zero fall shake time.
                    if ((this.stopTime > 0 && values[1] == 0) || this.fallShakeTime == 0) {
                        break;
                    }
                    BattleCanvas.shakeTimer = this.fallShakeTime;
                    BattleCanvas.shakeAmount = this.fallShakeAmount;
                    if (BattleCanvas.vibrationOn) {
                        CMIDlet.display.vibrate(3000);
                    }
                    break;
                }
                case 12: {
                    values = this.evalParams(this.curDataTable[index], new int[10]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxx");
                    break;
                }
                case 13: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // For example, a combo of 97 plus 3.0 is capped at 99.
                    this.comboCount = Math.min(this.comboCount + (values[2] >> this.fixedShift), 99);
                    break;
                }
                case 14: {
                    values = this.evalParams(this.curDataTable[index], new int[7]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // values[2] becomes the class entry and values[3] to values[5] the type
                    // entries. They are kept raw for the comparisons in applyHit.
                    this.notHitByFilter = null;
                    this.hitByFilter = new int[4];
                    for (int m = 0; m < this.hitByFilter.length; ++m) {
                        this.hitByFilter[m] = values[m + 2];
                    }
                    this.hitFilterTime = values[6] >> this.fixedShift;
                    break;
                }
                case 15: {
                    values = this.evalParams(this.curDataTable[index], new int[87]);
                    // A move attack is armed only in moveType 512, which is the same mode
                    // checkHit requires.
                    if ((this.stopTime > 0 && values[1] == 0) || this.moveType != 512) {
                        break;
                    }
                    this.moveHitArmed = true;
                    // A new array is made each time, so receivedAttrs copies taken from an earlier
                    // attack are not affected.
                    this.moveAttrs = new int[4];
                    for (int m = 0; m < this.moveAttrs.length; ++m) {
                        this.moveAttrs[m] = values[m + 2];
                    }
                    // Hit definition values for a move start at value index 6, while projectile values
                    // start at 33.
                    this.moveHitDef = this.buildHitDef(values, 6);
                    break;
                }
                case 16: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A pendingDamageKills of 0 leaves at least 1 life. For example, life 10 with
                    // pending damage 15 gives 0, which is raised to 1.
                    this.life = Math.max(this.life - this.pendingDamage, 0);
                    this.life = Math.min(this.life, this.maxLife);
                    if (this.pendingDamageKills == 0 && this.life == 0) {
                        this.life = 1;
                    }
                    break;
                }
                case 17: {
                    values = this.evalParams(this.curDataTable[index], new int[5]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxx");
                    break;
                }
                case 18: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Type 18 starts the fall using the velocity stored when this fighter was hit.
                    this.velX = this.fallVelX;
                    this.velY = this.fallVelY;
                    break;
                }
                case 19: {
                    values = this.evalParams(this.curDataTable[index], new int[10]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxxx");
                    break;
                }
                case 20: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Each axis takes the stored hit velocity only when its flag is at least 1.0.
                    if (values[2] >> this.fixedShift > 0) {
                        this.velX = this.hitVelX;
                    }
                    if (values[3] >> this.fixedShift > 0) {
                        this.velY = this.hitVelY;
                    }
                    break;
                }
                case 21: {
                    values = this.evalParams(this.curDataTable[index], new int[5]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // When values[4] is 1 the raw amount is added. Otherwise it is scaled by the
                    // opponent's defenceMul percentage, so -20 with 50 percent gives -10.
                    if (values[4] >> this.fixedShift == 1) {
                        this.life = Math.max(this.life + (values[2] >> this.fixedShift), 0);
                    }
                    else {
                        this.life = Math.max(this.life + (values[2] >> this.fixedShift) * this.opponent.defenceMul / 100, 0);
                    }
                    if (values[3] >> this.fixedShift == 0 && this.life == 0) {
                        this.life = 1;
                    }
                    this.life = Math.min(this.life, this.maxLife);
                    break;
                }
                case 22: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The new life is clamped to 0..maxLife.
                    this.life = values[2] >> this.fixedShift;
                    this.life = Math.max(this.life, 0);
                    this.life = Math.min(this.life, this.maxLife);
                    break;
                }
                case 23: {
                    values = this.evalParams(this.curDataTable[index], new int[23]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxxx");
                    break;
                }
                case 24: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.moveContactFlag = 0;
                    this.moveGuardedFlag = 0;
                    this.moveHitFlag = 0;
                    break;
                }
                case 25: {
                    values = this.evalParams(this.curDataTable[index], new int[7]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.hitByFilter = null;
                    this.notHitByFilter = new int[4];
                    for (int m = 0; m < this.notHitByFilter.length; ++m) {
                        this.notHitByFilter[m] = values[m + 2];
                    }
                    this.hitFilterTime = values[6] >> this.fixedShift;
                    break;
                }
                case 26: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    break;
                }
                case 27: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The freeze applies to both fighters through the shared pauseTime.
                    BattleCanvas.gameFrozen = true;
                    this.pauseTime = values[2] >> this.fixedShift;
                    this.opponent.pauseTime = this.pauseTime;
                    break;
                }
                case 28: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A value of 0 turns pushing off, and any other value turns it on, in both
                    // cases for this frame.
                    this.pushSetTime = 1;
                    if (values[2] >> this.fixedShift == 0) {
                        this.pushEnabled = false;
                        break;
                    }
                    this.pushEnabled = true;
                    break;
                }
                case 29: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    break;
                }
                case 30: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The X offset is applied along facing, so 5.0 facing left moves 5 to the
                    // left.
                    this.posX += (values[2] >> this.fixedShift) * this.facing;
                    this.posY += values[3] >> this.fixedShift;
                    break;
                }
                case 31: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The freeze stops velocity movement for the rest of this frame's outer pass.
                    this.posFreezeTime = 1;
                    break;
                }
                case 32: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // An axis given as the raw marker 1 keeps the posShift from the last frame.
                    // For example, x 20.0 (5120) puts posX at 108.
                    if (values[2] != 1) {
                        this.posShiftX = values[2] >> this.fixedShift;
                        if (values[2] != 0) {
                            this.oldPosX = this.posX;
                        }
                    }
                    if (values[3] != 1) {
                        this.posShiftY = values[3] >> this.fixedShift;
                        if (values[3] != 0) {
                            this.oldPosY = this.posY;
                        }
                    }
                    this.posX = 88 + this.posShiftX;
                    this.posY = 132 + this.posShiftY;
                    this.clampPosition();
                    break;
                }
                case 33: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The gain is clamped to 0..powerMax, so a negative value can spend power
                    // without going below 0.
                    this.powerLevel = Math.min(this.powerLevel + (values[2] >> this.fixedShift), this.powerMax);
                    this.powerLevel = Math.max(this.powerLevel, 0);
                    break;
                }
                case 34: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.powerLevel = values[2] >> this.fixedShift;
                    this.powerLevel = Math.min(this.powerLevel, this.powerMax);
                    this.powerLevel = Math.max(this.powerLevel, 0);
                    break;
                }
                case 35: {
                    values = this.evalParams(this.curDataTable[index], new int[116]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A tie in age when both slots are full picks slot 1.
                    int projSlot = 0;
                    for (int m = 0; m < this.projIds.length; ++m) {
                        if (this.projIds[m] == 0) {
                            projSlot = m;
                            break;
                        }
                        if (m == this.projIds.length - 1) {
                            // When all five projectile slots are in use, only slot 0 or slot 1 is
                            // reused.
                            projSlot = ((this.projAge[0] > this.projAge[1]) ? 0 : 1);
                        }
                    }
                    this.projAge[projSlot] = 0;
                    this.projIds[projSlot] = values[2] >> this.fixedShift;
                    this.projSprites[projSlot].setAnim(values[3] >> this.fixedShift, this.facing < 0);
                    this.projHitAnim[projSlot] = values[4] >> this.fixedShift;
                    this.projNextAction[projSlot] = values[5] >> this.fixedShift;
                    // A cancel animation of -1 reuses the end-of-hits animation.
                    if (values[6] >> this.fixedShift == -1) {
                        this.projCancelAnim[projSlot] = this.projHitAnim[projSlot];
                    }
                    else {
                        this.projCancelAnim[projSlot] = values[6] >> this.fixedShift;
                    }
                    this.projRemove[projSlot] = values[9] >> this.fixedShift;
                    this.projTimer[projSlot] = values[10] >> this.fixedShift;
                    // The hit box X offsets are mirrored by facing when the projectile is created.
                    // Turning later does not flip them again.
                    this.projVel[projSlot << 1] = (values[11] >> this.fixedShift) * this.facing;
                    this.projVel[(projSlot << 1) + 1] = values[12] >> this.fixedShift;
                    this.projRemoveVel[projSlot << 1] = values[13] >> this.fixedShift;
                    this.projRemoveVel[(projSlot << 1) + 1] = values[14] >> this.fixedShift;
                    this.projAccel[projSlot << 1] = (values[15] >> this.fixedShift) * this.facing;
                    this.projAccel[(projSlot << 1) + 1] = values[16] >> this.fixedShift;
                    this.projHitsLeft[projSlot] = values[19] >> this.fixedShift;
                    this.projMissTime[projSlot] = values[20] >> this.fixedShift;
                    this.projPriority[projSlot] = values[21] >> this.fixedShift;
                    this.projLayer[projSlot] = values[22] >> this.fixedShift;
                    this.projHitMaxes[projSlot] = values[26] >> this.fixedShift;
                    // The spawn offset is mirrored by facing, so posX 100 with offset 20 facing
                    // left starts the projectile at 80.
                    this.projPos[projSlot << 1] = this.posX + (values[23] >> this.fixedShift) * this.facing;
                    this.projPos[(projSlot << 1) + 1] = this.posY + (values[24] >> this.fixedShift);
                    this.projLastHitFrame[projSlot] = 0;
                    this.projFlip[projSlot] = (this.facing <= 0);
                    this.projCanHit[projSlot] = true;
                    // buildHitDef at offset 33 reads values up to index 113, inside the 116 values
                    // evaluated. The move path at offset 6 reaches index 86 of 87.
                    this.projAttrs[projSlot] = new int[4];
                    for (int m = 0; m < this.projAttrs[projSlot].length; ++m) {
                        this.projAttrs[projSlot][m] = values[m + 29];
                    }
                    this.projHitDef[projSlot] = this.buildHitDef(values, 33);
                    break;
                }
                case 36: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    for (int m = 0; m < this.effIds.length; ++m) {
                        // Only the first effect with the given id is removed.
                        if (this.effIds[m] == values[2] >> this.fixedShift) {
                            this.effIds[m] = 0;
                            break;
                        }
                    }
                    break;
                }
                case 37: {
                    values = this.evalParams(this.curDataTable[index], new int[6]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxxxxxxx");
                    break;
                }
                case 38: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    break;
                }
                case 39: {
                    values = this.evalParams(this.curDataTable[index], new int[3]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The layer is stored as a whole number for drawing code outside this class.
                    this.layer = values[2] >> this.fixedShift;
                    break;
                }
                case 40: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A field given as the raw marker 1 is left unchanged, and the other values
                    // are stored raw.
                    if (values[2] != 1) {
                        this.stateType = values[2];
                    }
                    if (values[3] != 1) {
                        this.moveType = values[3];
                    }
                    break;
                }
                case 41: {
                    values = this.evalParams(this.curDataTable[index], new int[10]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The slot choice works like the spark slots, with a tie picking slot 1.
                    int pauseSlot = 0;
                    for (int m = 0; m < this.superFxActive.length; ++m) {
                        if (this.superFxActive[m] == 0) {
                            pauseSlot = m;
                            break;
                        }
                        if (m == this.superFxActive.length - 1) {
                            pauseSlot = ((this.superFxAge[0] > this.superFxAge[1]) ? 0 : 1);
                        }
                    }
                    BattleCanvas.gameFrozen = true;
                    this.superFxAge[pauseSlot] = 0;
                    this.superFxActive[pauseSlot] = 1;
                    this.superFxFlip[pauseSlot] = (this.facing <= 0);
                    this.superFxSprites[pauseSlot].setAction(values[2] >> this.fixedShift);
                    this.pauseTime = values[3] >> this.fixedShift;
                    this.opponent.pauseTime = this.pauseTime;
                    this.superFxPos[pauseSlot << 1] = this.posX + (values[5] >> this.fixedShift) * this.facing;
                    this.superFxPos[(pauseSlot << 1) + 1] = this.posY + (values[6] >> this.fixedShift);
                    // values[8] changes the power gauge, usually as a cost, clamped to
                    // 0..powerMax.
                    this.powerLevel = Math.max(this.powerLevel + (values[8] >> this.fixedShift), 0);
                    this.powerLevel = Math.min(this.powerLevel, this.powerMax);
                    break;
                }
                case 42: {
                    values = this.evalParams(this.curDataTable[index], new int[6]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The extra frame covers the decrement at the start of an outer pass, and the
                    // offsets place the bound opponent.
                    this.opponent.bindTime = (values[2] >> this.fixedShift) + 1;
                    this.opponent.bindOffsetX = values[4] >> this.fixedShift;
                    this.opponent.bindOffsetY = values[5] >> this.fixedShift;
                    break;
                }
                case 43: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Releasing the bind sets the opponent's bind time to 0 at once.
                    this.opponent.bindTime = 0;
                    break;
                }
                case 44: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // A positive value makes the opponent face the same way as this fighter, and a
                    // negative value the opposite way. Zero leaves it unchanged.
                    if (values[3] >> this.fixedShift > 0) {
                        this.opponent.facing = this.facing;
                        break;
                    }
                    if (values[3] >> this.fixedShift < 0) {
                        this.opponent.facing = -this.facing;
                    }
                    break;
                }
                case 45: {
                    values = this.evalParams(this.curDataTable[index], new int[6]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Unless values[5] is 1, the amount is scaled by this fighter's attackMul and
                    // then by the opponent's defenceMul, truncating toward zero each time. -30 at
                    // 150 and 50 percent gives -45, then -22.
                    if (values[5] >> this.fixedShift == 1) {
                        this.opponent.life = Math.max(this.opponent.life + (values[2] >> this.fixedShift), 0);
                    }
                    else {
                        this.opponent.life = Math.max(this.opponent.life + (values[2] >> this.fixedShift) * this.attackMul / 100 * this.opponent.defenceMul / 100, 0);
                    }
                    if (values[4] >> this.fixedShift == 0 && this.opponent.life == 0) {
                        this.opponent.life = 1;
                    }
                    this.opponent.life = Math.min(this.opponent.life, this.opponent.maxLife);
                    break;
                }
                case 46: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.opponent.powerLevel = Math.min(this.opponent.powerLevel + (values[2] >> this.fixedShift), this.opponent.powerMax);
                    this.opponent.powerLevel = Math.max(this.opponent.powerLevel, 0);
                    break;
                }
                case 47: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.opponent.isStateChanged = true;
                    this.opponent.prevState = this.opponent.curState;
                    // Type 47 switches the opponent's state at once without a nested update, and
                    // the opponent runs the new state on its own next pass.
                    this.opponent.curState = values[2] >> this.fixedShift;
                    this.opponent.pendingState = this.opponent.curState;
                    this.opponent.stateSubTime = 0;
                    ++this.opponent.stateChanges;
                    this.opponent.stopTime = 0;
                    this.opponent.continueTimer = 0;
                    break;
                }
                case 48: {
                    values = this.evalParams(this.curDataTable[index], new int[5]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The addition binds tighter than the shift, so the whole sum is reduced. velX
                    // 2 plus 1.5 (384) gives (512 + 384) >> 8 = 3.
                    this.opponent.velX = (this.opponent.velX << this.fixedShift) + values[2] >> this.fixedShift;
                    this.opponent.velY = (this.opponent.velY << this.fixedShift) + values[3] >> this.fixedShift;
                    break;
                }
                case 49: {
                    values = this.evalParams(this.curDataTable[index], new int[5]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    if (values[2] != 1) {
                        // An axis given as the raw marker 1 keeps the opponent's current velocity.
                        this.opponent.velX = values[2] >> this.fixedShift;
                    }
                    if (values[3] != 1) {
                        this.opponent.velY = values[3] >> this.fixedShift;
                    }
                    break;
                }
                case 50: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.facing = -this.facing;
                    break;
                }
                case 51: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The index must be 0 to 99. For example, index 5.0 and amount 2.0 add 2 to
                    // params[5].
                    this.params[values[2] >> this.fixedShift] += values[3] >> this.fixedShift;
                    break;
                }
                case 52: {
                    values = this.evalParams(this.curDataTable[index], new int[2]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    System.out.println("xxxxxxx");
                    break;
                }
                case 53: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    this.params[values[2] >> this.fixedShift] = values[3] >> this.fixedShift;
                    break;
                }
                case 54: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // This works the same as the opponent's velocity add in type 48.
                    this.velX = (this.velX << this.fixedShift) + values[2] >> this.fixedShift;
                    this.velY = (this.velY << this.fixedShift) + values[3] >> this.fixedShift;
                    break;
                }
                case 55: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // Both factors are in fixed point, so the product carries 16 fraction bits.
                    // velX 4 times 0.5 (128) gives (1024 * 128) >> 16 = 2.
                    this.velX = (this.velX << this.fixedShift) * values[2] >> 16;
                    this.velY = (this.velY << this.fixedShift) * values[3] >> 16;
                    break;
                }
                case 56: {
                    values = this.evalParams(this.curDataTable[index], new int[4]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    if (values[2] != 1) {
                        this.velX = values[2] >> this.fixedShift;
                    }
                    if (values[3] != 1) {
                        this.velY = values[3] >> this.fixedShift;
                    }
                    break;
                }
                case 57: {
                    values = this.evalParams(this.curDataTable[index], new int[6]);
                    if (this.stopTime > 0 && values[1] == 0) {
                        break;
                    }
                    // The additions widen the body rectangle and the edge limits for this frame
                    // only.
                    this.customRectTime = 1;
                    this.edgeFrontAdd = values[2] >> this.fixedShift;
                    this.edgeBackAdd = values[3] >> this.fixedShift;
                    this.bodyFrontAdd = values[4] >> this.fixedShift;
                    this.bodyBackAdd = values[5] >> this.fixedShift;
                    break;
                }
                case 58: {
                    // State definition header
                    values = this.evalParams(this.curDataTable[index], new int[11]);
                    // The header's first value sets this state's juggle cost, which applyHit
                    // adds for each connection that leaves the opponent falling.
                    this.juggleCost = values[0] >> this.fixedShift;
                    // Each field given as the raw marker 1 keeps its current value. stateType and
                    // moveType are stored raw.
                    if (values[2] != 1) {
                        this.stateType = values[2];
                    }
                    if (values[3] != 1) {
                        this.moveType = values[3];
                    }
                    if (values[4] != 1) {
                        this.animNo = values[4] >> this.fixedShift;
                        if (this.hasAnimRef) {
                            System.out.println("AnimF in StateDof is Error!!");
                        }
                        else {
                            this.sprite.setAnim(this.animNo, this.facing < 0);
                        }
                    }
                    if (values[5] != 1) {
                        this.ctrl = values[5] >> this.fixedShift;
                    }
                    if (values[6] != 1) {
                        this.layer = values[6] >> this.fixedShift;
                    }
                    if (values[7] != 1) {
                        this.velX = values[7] >> this.fixedShift;
                    }
                    if (values[8] != 1) {
                        this.velY = values[8] >> this.fixedShift;
                    }
                    // The power change is applied each time the header runs, which is once per
                    // state entry.
                    this.powerLevel += values[9] >> this.fixedShift;
                    this.powerLevel = Math.max(this.powerLevel, 0);
                    this.powerLevel = Math.min(this.powerLevel, this.powerMax);
                    // The turn happens only on the first frame and only when the opponent is
                    // behind.
                    if (values[10] >> this.fixedShift > 0 && this.facingDistance < 0 && this.stateSubTime == 0) {
                        this.facing = -this.facing;
                    }
                    break;
                }
                default: {
                    System.out.println("No Find STATE!!");
                    break;
                }
            }
            // Headers and override calls leave no marker. Other controllers store values[0], so
            // one whose first parameter evaluates to 0 stays unmarked and may fire again.
            if (type != 58 && slot != -1 && slot != -2 && slot != -3) {
                this.firedMarkers[slot] = values[0];
            }
        }
    }
    
    /**
     * Evaluates each parameter expression of a controller into values and returns it. Rows
     * starting with token 10 are animation references; their first entry is skipped, and
     * hasAnimRef is set. Some controller types then refuse to change animation, and the effect
     * controller (type 10) requires it. values must be at least as long as the controller's
     * parameter list.
     */
    private int[] evalParams(final int[][] exprs, final int[] values) {
        // hasAnimRef describes only the controller being evaluated, so it is cleared first.
        this.hasAnimRef = false;
        // Entry i of exprs fills values[i]. Entries past exprs.length keep the 0 of the fresh
        // array.
        for (int i = 0; i < exprs.length; ++i) {
            if (exprs[i][0] == 10) {
                this.hasAnimRef = true;
                values[i] = this.evalExpression(exprs[i], true);
            }
            else {
                values[i] = this.evalExpression(exprs[i], false);
            }
        }
        return values;
    }
    
    /**
     * Releases every latched key. Before that, it stores the current frame for keyNum6 and
     * keyNum4 if they were held; the double-tap test measures from that frame.
     */
    private void resetKeys() {
        if (this.keyNum6 > 0) {
            this.lastHeldFrames[0] = BattleCanvas.frameCounter;
        }
        if (this.keyNum4 > 0) {
            this.lastHeldFrames[1] = BattleCanvas.frameCounter;
        }
        this.keyNum6 = 0;
        this.keyNum4 = 0;
        this.keyNum2 = 0;
        this.keyNum3 = 0;
        this.keyNum1 = 0;
        this.keyNum8 = 0;
        this.keyNum9 = 0;
        this.keyNum7 = 0;
        this.keyNum5 = 0;
        this.keyNum0 = 0;
        this.keyStar = 0;
        this.keyPound = 0;
    }
    
    /**
     * Maps a script key number to a latched key value. mode selects the test: 0 is an edge test that
     * returns 0 when the keys have not changed since the last frame, 1 is the held state, and 15
     * is a double tap.
     */
    private int getKeyState(final int key, final int mode) {
        // The edge test compares whole key masks, so a change in any key lets a held key report as
        // pressed. While a hold is active it reports the latched value even with unchanged keys.
        if (mode == 0 && BattleCanvas.prevKeys == BattleCanvas.keys && this.keyHoldTime <= 0) {
            return 0;
        }
        // Mode 15 detects a double tap of the same direction
        if (mode == 15) {
            // A double tap needs the key latched again 2 to 4 frames after it was last cleared
            // while held. Cleared at frame 100, a press seen at 103 passes, while 101 or 106
            // fails.
            if (key == 6 && this.keyNum6 > 0 && BattleCanvas.frameCounter - this.lastHeldFrames[0] >= 2 && BattleCanvas.frameCounter - this.lastHeldFrames[0] <= 4) {
                return this.trueValue;
            }
            if (key == 4 && this.keyNum4 > 0 && BattleCanvas.frameCounter - this.lastHeldFrames[1] >= 2 && BattleCanvas.frameCounter - this.lastHeldFrames[1] <= 4) {
                return this.trueValue;
            }
            return 0;
        }
        switch (key) {
            case 0: {
                return this.keyNum0;
            }
            case 1: {
                return this.keyNum1;
            }
            case 2: {
                return this.keyNum2;
            }
            case 3: {
                return this.keyNum3;
            }
            case 4: {
                return this.keyNum4;
            }
            case 5: {
                return this.keyNum5;
            }
            case 6: {
                return this.keyNum6;
            }
            case 7: {
                return this.keyNum7;
            }
            case 8: {
                return this.keyNum8;
            }
            case 9: {
                return this.keyNum9;
            }
            case 10: {
                // Keys 10 and 11 map to the star and pound latches.
                return this.keyStar;
            }
            case 11: {
                return this.keyPound;
            }
            default: {
                System.out.println("No KeyCode!!");
                return 0;
            }
        }
    }
    
    /**
     * Writes an (x, y) pair into pos at index and index + 1 according to the position mode posType. The
     * modes place the point relative to the screen edge on the fighter's facing side (4352), to
     * the fighter (5888), to the opponent (6144), to the opposite screen edge (6400), to the stage
     * origin (6656), or to the right edge (6912). The screen is 176 wide. For modes 5888 and 6144,
     * the X offset is mirrored by facing, so an offset of 10 from posX 100 gives 90 when facing
     * left.
     */
    public static void setEffectPos(final Fighter fighter, final int[] pos, final int posType, final int offsetX, final int offsetY, final int index) {
        switch (posType) {
            case 4352: {
                if (fighter.facing < 0) {
                    // Facing left, the offset is measured from the right edge, so offset 10 gives
                    // 166.
                    pos[index] = 176 + offsetX * fighter.facing;
                    pos[index + 1] = offsetY;
                    return;
                }
                pos[index] = offsetX;
                pos[index + 1] = offsetY;
                return;
            }
            case 5888: {
                pos[index] = fighter.posX + offsetX * fighter.facing;
                pos[index + 1] = fighter.posY + offsetY;
                return;
            }
            case 6144: {
                pos[index] = fighter.opponent.posX + offsetX * fighter.opponent.facing;
                pos[index + 1] = fighter.opponent.posY + offsetY;
                return;
            }
            case 6400: {
                if (fighter.facing > 0) {
                    pos[index] = offsetX + 176;
                    pos[index + 1] = offsetY;
                    return;
                }
                // Facing left, the offset is mirrored from x 0, so offset 10 gives -10.
                pos[index] = offsetX * fighter.facing;
                pos[index + 1] = offsetY;
                return;
            }
            case 6656: {
                // Mode 6656 ignores both offsets.
                pos[index] = -BattleCanvas.mapOffsetX;
                pos[index + 1] = 0;
                return;
            }
            case 6912: {
                pos[index] = offsetX + 176;
                pos[index + 1] = offsetY;
                return;
            }
            default: {
                System.out.println("No Find Explod Postype!!");
                return;
            }
        }
    }
    
    /**
     * Keeps the fighter inside the screen, separates overlapping bodies, scrolls the camera, and
     * moves this fighter back when the opponent is pinned at an edge by a knockback. The edge
     * limits are in screen space (posX + mapOffsetX) and use the width constants plus the
     * one-frame edge additions. The back width applies on the left while facing right, and the
     * front width while facing left.
     */
    private void clampPosition() {
        if (this.posX != this.oldPosX || this.posY != this.oldPosY) {
            // For example, with a back width of 10.0, no addition, mapOffsetX -40 and facing
            // right, any posX below 50 is set to 50.
            if (this.posX + BattleCanvas.mapOffsetX < ((this.facing > 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))) {
                this.posX = -BattleCanvas.mapOffsetX + ((this.facing > 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd));
            }
            else if (this.posX + BattleCanvas.mapOffsetX > 176 - ((this.facing < 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))) {
                this.posX = -BattleCanvas.mapOffsetX + 176 - ((this.facing < 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd));
            }
            // The body rectangle is refreshed after the edge clamp, so the push loop starts from
            // the clamped position.
            this.computeBounds();
            // Push the two fighters apart while their bodies overlap
            if (BattleCanvas.frameCounter != 0 && this.pushEnabled && this.opponent.pushEnabled) {
                while (overlaps(this.rectLeft, this.rectTop, this.rectWidth, this.rectHeight, this.opponent.rectLeft, this.opponent.rectTop, this.opponent.rectWidth, this.opponent.rectHeight)) {
                    // Equal positions move player one left and player two right by one, whichever
                    // fighter is clamping.
                    if (this.posX == this.opponent.posX) {
                        --BattleCanvas.playerOne.posX;
                        ++BattleCanvas.playerTwo.posX;
                        continue;
                    }
                    // Otherwise both positions and rectangle lefts move one apart per pass until
                    // the rectangles stop touching. Touching edges still count as overlap.
                    if (this.posX - this.opponent.posX < 0) {
                        --this.posX;
                        --this.rectLeft;
                        ++this.opponent.posX;
                        ++this.opponent.rectLeft;
                        continue;
                    }
                    ++this.posX;
                    ++this.rectLeft;
                    --this.opponent.posX;
                    --this.opponent.rectLeft;
                }
            }
            // When the fighters are more than half a screen apart, the camera moves toward their
            // midpoint by at most 30 per frame, unless one of them is already at the edge.
            // Otherwise the camera follows this fighter once it comes within 44 of either edge.
            if (Math.abs(this.opponent.posX - this.posX) > 88) {
                if ((this.opponent.posX + this.posX) / 2 < 88 - BattleCanvas.mapOffsetX && this.posX - BattleCanvas.mapOffsetX != ((this.facing > 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))
                        && this.opponent.posX - BattleCanvas.mapOffsetX != ((this.facing > 0) ? (this.constTable[3] >> this.fixedShift) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))) {
                    // The camera moves by the distance to the midpoint, at most 30. A midpoint 50
                    // away moves mapOffsetX by 30 this frame.
                    BattleCanvas.mapOffsetX += Math.min(Math.abs((this.opponent.posX + this.posX) / 2 - (88 - BattleCanvas.mapOffsetX)), 30);
                }
                else if ((this.opponent.posX + this.posX) / 2 > 88 - BattleCanvas.mapOffsetX
                        && this.posX - BattleCanvas.mapOffsetX != 176 - ((this.facing < 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))
                        && this.opponent.posX - BattleCanvas.mapOffsetX != 176 - ((this.facing < 0) ? ((this.constTable[3] >> this.fixedShift) + this.edgeBackAdd) : ((this.constTable[4] >> this.fixedShift) + this.edgeFrontAdd))) {
                    BattleCanvas.mapOffsetX -= Math.min(Math.abs((this.opponent.posX + this.posX) / 2 - (88 - BattleCanvas.mapOffsetX)), 30);
                }
            }
            else if (this.posX + BattleCanvas.mapOffsetX < 44 && BattleCanvas.mapOffsetX < 0) {
                BattleCanvas.mapOffsetX += Math.min(Math.abs(44 - BattleCanvas.mapOffsetX - this.posX), 30);
            }
            else if (this.posX + BattleCanvas.mapOffsetX > 132 && BattleCanvas.mapOffsetX > -240) {
                BattleCanvas.mapOffsetX -= Math.min(Math.abs(132 - BattleCanvas.mapOffsetX - this.posX), 30);
            }
            // mapOffsetX stays between -240 and 0, so the stage is 416 wide.
            BattleCanvas.mapOffsetX = Math.max(Math.min(BattleCanvas.mapOffsetX, 0), -240);
            // When the opponent is pressed against a screen edge while being knocked back away
            // from this fighter, this fighter is moved back by the opponent's velocity instead.
            // The stateType and receivedAttrs checks leave some hit types out. receivedAttrs is set
            // by the first hit that connects, so these conditions assume the opponent has been hit
            // at least once.
            if (this.opponent.posX + BattleCanvas.mapOffsetX >= 176 - ((this.opponent.facing < 0) ? ((this.opponent.constTable[3] >> this.fixedShift) + this.opponent.edgeBackAdd) : ((this.opponent.constTable[4] >> this.fixedShift) + this.opponent.edgeFrontAdd))) {
                if (this.opponent.facing < 0 && this.opponent.velX < 0 && this.opponent.moveType == 1280 && this.opponent.stateType != 512 && this.opponent.receivedAttrs[1] != 14848 && this.opponent.receivedAttrs[1] != 15104
                        && this.opponent.receivedAttrs[1] != 15360 && this.opponent.receivedAttrs[1] != 15616 && this.opponent.stateType != 768) {
                    this.posX += this.opponent.velX * this.facing;
                    return;
                }
                if (this.opponent.facing > 0 && this.opponent.velX > 0 && this.opponent.moveType == 1280 && this.opponent.stateType != 512 && this.opponent.receivedAttrs[1] != 14848 && this.opponent.receivedAttrs[1] != 15104
                        && this.opponent.receivedAttrs[1] != 15360 && this.opponent.receivedAttrs[1] != 15616 && this.opponent.stateType != 768) {
                    this.posX -= this.opponent.velX * this.facing;
                    return;
                }
            }
            else if (this.opponent.posX + BattleCanvas.mapOffsetX <= ((this.opponent.facing > 0) ? ((this.opponent.constTable[3] >> this.fixedShift) + this.opponent.edgeBackAdd) : ((this.opponent.constTable[4] >> this.fixedShift) + this.opponent.edgeFrontAdd))) {
                if (this.opponent.facing < 0 && this.opponent.velX > 0 && this.opponent.moveType == 1280 && this.opponent.stateType != 512 && this.opponent.receivedAttrs[1] != 14848 && this.opponent.receivedAttrs[1] != 15104
                        && this.opponent.receivedAttrs[1] != 15360 && this.opponent.receivedAttrs[1] != 15616 && this.opponent.stateType != 768) {
                    this.posX -= this.opponent.velX * this.facing;
                    return;
                }
                if (this.opponent.facing > 0 && this.opponent.velX < 0 && this.opponent.moveType == 1280 && this.opponent.stateType != 512 && this.opponent.receivedAttrs[1] != 14848 && this.opponent.receivedAttrs[1] != 15104
                        && this.opponent.receivedAttrs[1] != 15360 && this.opponent.receivedAttrs[1] != 15616 && this.opponent.stateType != 768) {
                    this.posX += this.opponent.velX * this.facing;
                }
            }
        }
    }
    
    /**
     * Rectangles are given as left, top, width and height. Any zero width or height means no box.
     * Otherwise edges that only touch count, so x 0 width 10 and x 10 width 5 overlap.
     */
    private static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return w1 != 0 && h1 != 0 && w2 != 0 && h2 != 0 && x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
    }
    
    /**
     * Computes the body rectangle and the distances to both screen edges from the width constants.
     * stateType 512 uses the alternate widths constTable[5] and [6]; the others use [3] and [4].
     * The rectangle is kept as a position with rectWidth and rectHeight, as overlaps() expects.
     */
    public final void computeBounds() {
        if (this.stateType != 512) {
            if (this.facing > 0) {
                // Facing right, the back width lies to the left of posX, so posX 100 with back
                // width 10 and an addition of 2 gives rectLeft 88.
                this.rectLeft = this.posX - ((this.constTable[3] >> this.fixedShift) + this.bodyBackAdd);
                // The edge distances use screen space, so they change with the camera even while
                // the fighter stands still.
                this.backEdgeDist = this.posX + BattleCanvas.mapOffsetX - (this.constTable[3] >> this.fixedShift);
                this.frontEdgeDist = 176 - (this.posX + BattleCanvas.mapOffsetX) - (this.constTable[4] >> this.fixedShift);
            }
            else {
                this.rectLeft = this.posX - ((this.constTable[4] >> this.fixedShift) + this.bodyFrontAdd);
                this.backEdgeDist = 176 - (this.posX + BattleCanvas.mapOffsetX) - (this.constTable[3] >> this.fixedShift);
                this.frontEdgeDist = this.posX + BattleCanvas.mapOffsetX - (this.constTable[4] >> this.fixedShift);
            }
            this.rectWidth = (this.constTable[3] >> this.fixedShift) + this.bodyBackAdd + (this.constTable[4] >> this.fixedShift) + this.bodyFrontAdd;
        }
        else if (this.stateType == 512) {
            if (this.facing > 0) {
                this.rectLeft = this.posX - ((this.constTable[5] >> this.fixedShift) + this.bodyBackAdd);
                this.backEdgeDist = this.posX + BattleCanvas.mapOffsetX - (this.constTable[5] >> this.fixedShift);
                this.frontEdgeDist = 176 - (this.posX + BattleCanvas.mapOffsetX) - (this.constTable[6] >> this.fixedShift);
            }
            else {
                this.rectLeft = this.posX - ((this.constTable[6] >> this.fixedShift) + this.bodyFrontAdd);
                this.backEdgeDist = 176 - (this.posX + BattleCanvas.mapOffsetX) - (this.constTable[5] >> this.fixedShift);
                this.frontEdgeDist = this.posX + BattleCanvas.mapOffsetX - (this.constTable[6] >> this.fixedShift);
            }
            this.rectWidth = (this.constTable[5] >> this.fixedShift) + this.bodyBackAdd + (this.constTable[6] >> this.fixedShift) + this.bodyFrontAdd;
        }
        this.rectTop = this.posY + (this.constTable[7] >> this.fixedShift);
        this.rectHeight = this.constTable[7] >> this.fixedShift;
    }
    
    /**
     * Applies one connected attack to the opponent. hitDef is the 81-entry hit definition built by
     * buildHitDef. With byProjectile false the attacker is this fighter's move; with it true it is
     * the projectile in that slot. The attack first passes the opponent's hit or guard filter, then
     * the state and height checks, and then applies either the guard branch or the hit branch.
     * Finally it copies the reaction values to the opponent and handles any state changes
     * requested for either fighter.
     */
    private void applyHit(final int[] hitDef, final boolean byProjectile, final int slot) {
        // The opponent's hit filter decides whether this attack may connect at all
        boolean canHit = true;
        if (this.opponent.hitByFilter != null || this.opponent.notHitByFilter != null) {
            final boolean useHitBy = this.opponent.hitByFilter != null;
            final int[] filter = useHitBy ? this.opponent.hitByFilter : this.opponent.notHitByFilter;
            // The move's attributes are used for a move hit and the slot's attributes for a
            // projectile.
            final int[] attrs = !byProjectile ? this.moveAttrs : this.projAttrs[slot];
            boolean classMatch = false;
            boolean typeMatch = false;
            // The attack class must equal the filter's class entry or one of the combined values
            // listed for it. Any other class never matches.
            switch (attrs[0]) {
                case 0: {
                    if (filter[0] == 0 || filter[0] == 13056 || filter[0] == 12032 || filter[0] == 12288) {
                        classMatch = true;
                    }
                    break;
                }
                case 256: {
                    if (filter[0] == 256 || filter[0] == 12032 || filter[0] == 12544 || filter[0] == 12288) {
                        classMatch = true;
                    }
                    break;
                }
                case 512: {
                    if (filter[0] == 512 || filter[0] == 13056 || filter[0] == 12544 || filter[0] == 12288) {
                        classMatch = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Entries 1 to 3 are compared with the attack type in attrs[1], and 13568 in any of
            // them matches every type.
            for (int i = 1; i < filter.length; ++i) {
                if (attrs[1] == filter[i] || filter[i] == 13568) {
                    typeMatch = true;
                }
            }
            // hitByFilter admits only attacks that match both class and type, and notHitByFilter
            // admits all others. With hitByFilter set, a class mismatch blocks the attack even
            // when a type matches.
            canHit = useHitBy ? (classMatch && typeMatch) : !(classMatch && typeMatch);
        }
        if (canHit) {
            boolean stateMatch;
            // hitDef[80] limits the attack to an opponent who is being hit (1), one who is not
            // being hit (-1), or either (0). A falling opponent can be struck only when hitDef[1]
            // is non-zero.
            if ((this.opponent.moveType == 1280 && hitDef[80] == 1 || this.opponent.moveType != 1280 && hitDef[80] == -1 || hitDef[80] == 0)
                    && (hitDef[1] != 0 || this.opponent.fallFlag != 1)) {
                // hitDef[0] and hitDef[2] to hitDef[4] state which opponent stateTypes the attack
                // can strike, and a single 1 is enough.
                if (hitDef[0] == 1 && this.opponent.stateType == 512) {
                    stateMatch = true;
                }
                else if (hitDef[2] == 1 && this.opponent.stateType == 0) {
                    stateMatch = true;
                }
                else if (hitDef[3] == 1 && this.opponent.stateType == 256) {
                    stateMatch = true;
                }
                else if (hitDef[4] == 1 && this.opponent.stateType == 768) {
                    stateMatch = true;
                }
                else {
                    stateMatch = false;
                }
            }
            else {
                stateMatch = false;
            }
            // The juggle limit is 21 points. The attack is refused once this fighter's juggle
            // count plus the current state's cost exceeds 21 and the opponent is falling. The
            // noJuggleLimit flag from controller type 0 lifts the limit.
            if (stateMatch && (this.juggleCount + this.juggleCost <= 21 || this.noJuggleLimit || this.opponent.fallFlag == 0)) {
                // A move connection counts toward this fighter's stateChanges, and a projectile's
                // uses up one of its hits.
                if (!byProjectile) {
                    this.moveContactFlag = 1;
                    ++this.stateChanges;
                }
                else {
                    this.projLastHitFrame[slot] = BattleCanvas.frameCounter;
                    // Each projectile connection uses up one hit. At 0 the projectile stops hitting,
                    // although it stays alive.
                    if (--this.projHitsLeft[slot] <= 0) {
                        this.projCanHit[slot] = false;
                    }
                }
                // The attributes are copied, so later changes to the attacker's arrays do not
                // alter what the opponent received.
                this.opponent.receivedAttrs = new int[4];
                for (int j = 0; j < this.opponent.receivedAttrs.length; ++j) {
                    if (byProjectile) {
                        this.opponent.receivedAttrs[j] = this.projAttrs[slot][j];
                    }
                    else {
                        this.opponent.receivedAttrs[j] = this.moveAttrs[j];
                    }
                }
                int spark = 0;
                // A free hit spark slot is one whose sparkActive is 0. When both are in use, the older one is
                // reused, judged by the larger sparkAge; a tie chooses slot 1.
                for (int k = 0; k < this.sparkActive.length; ++k) {
                    if (this.sparkActive[k] == 0) {
                        spark = k;
                        break;
                    }
                    if (k == this.sparkActive.length - 1) {
                        spark = ((this.sparkAge[0] > this.sparkAge[1]) ? 0 : 1);
                    }
                }
                this.sparkActive[spark] = 1;
                // The spark's X is offset along the opponent's facing. Its Y comes from the
                // projectile for a projectile hit and from the attacker otherwise.
                this.sparkPos[spark << 1] = this.opponent.posX + hitDef[19] * this.opponent.facing;
                if (byProjectile) {
                    this.sparkPos[(spark << 1) + 1] = this.projPos[(slot << 1) + 1] + hitDef[20];
                }
                else {
                    this.sparkPos[(spark << 1) + 1] = this.posY + hitDef[20];
                }
                this.sparkAge[spark] = 0;
                this.sparkFlip[spark] = (this.facing <= 0);
                // Guard branch: the opponent can guard this height and is already in a guard state
                // (curState 120 to 158). unguardable forces a normal hit instead.
                if (((hitDef[5] == 1 && this.opponent.stateType == 0) || (hitDef[6] == 1 && this.opponent.stateType == 256) || (hitDef[7] == 1 && this.opponent.stateType == 512)) && this.opponent.curState > 119
                        && this.opponent.curState < 159 && !this.unguardable) {
                    if (byProjectile) {
                        // A guarded hit uses hitDef[15] for its stop, while a normal hit uses
                        // hitDef[13].
                        this.projHitPause[slot] = hitDef[15];
                    }
                    else {
                        this.moveGuardedFlag = 1;
                        this.stopTime = hitDef[15];
                        // continueTimer and keyHoldTime outlast the stop by one and two frames, so
                        // movement waits until just after the stop and latched keys are kept until
                        // then.
                        this.continueTimer = this.stopTime + 1;
                        this.keyHoldTime = this.stopTime + 2;
                    }
                    this.opponent.hitPauseCount = hitDef[16];
                    this.opponent.isStateChanged = true;
                    this.opponent.prevState = this.opponent.curState;
                    // The guard state follows the opponent's height: 150, 151 or 152. Any other
                    // stateType keeps the current guard state.
                    if (this.opponent.stateType == 0) {
                        this.opponent.curState = 150;
                    }
                    else if (this.opponent.stateType == 256) {
                        this.opponent.curState = 151;
                    }
                    else if (this.opponent.stateType == 512) {
                        this.opponent.curState = 152;
                    }
                    this.opponent.stateSubTime = 0;
                    ++this.opponent.stateChanges;
                    this.opponent.pendingState = this.opponent.curState;
                    this.opponent.stopTime = 0;
                    this.opponent.continueTimer = 0;
                    this.sparkSprites[spark].setAction(hitDef[18]);
                    // Guard damage is subtracted without the multipliers, unlike hit damage.
                    this.opponent.life = Math.max(this.opponent.life - hitDef[12], 0);
                    this.powerLevel = Math.max(this.powerLevel + hitDef[71], 0);
                    this.opponent.powerLevel = Math.max(this.opponent.powerLevel + hitDef[73], 0);
                    // An entry of 0 in hitDef[67] (and hitDef[66] in the hit branch) means the
                    // attack cannot finish the opponent: it leaves at least 1 life.
                    if (hitDef[67] == 0 && this.opponent.life == 0) {
                        this.opponent.life = 1;
                    }
                }
                else {
                    if (byProjectile) {
                        this.projHitPause[slot] = hitDef[13];
                        this.projHitState[slot] = 1;
                    }
                    else {
                        this.moveHitFlag = 1;
                        this.stopTime = hitDef[13];
                        this.continueTimer = this.stopTime + 1;
                        this.keyHoldTime = this.stopTime + 2;
                    }
                    if (this.opponent.moveType == 1280) {
                        // The first connection of a combo counts as 2 hits. Later ones add
                        // hitDef[69], capped at 99.
                        if (this.comboCount == 0) {
                            this.comboCount = 2;
                        }
                        else {
                            this.comboCount = Math.min(this.comboCount + hitDef[69], 99);
                        }
                    }
                    // fallFlag is taken from the attack before the next state is chosen, so it
                    // decides between ground and air reactions.
                    this.opponent.fallFlag = hitDef[52];
                    this.opponent.hitPauseCount = hitDef[14];
                    this.sparkSprites[spark].setAction(hitDef[17]);
                    this.opponent.isStateChanged = true;
                    this.opponent.prevState = this.opponent.curState;
                    // A hit that does not knock down an opponent outside stateType 512 sends the
                    // opponent to state 5000.
                    if (this.opponent.fallFlag == 0 && this.opponent.stateType != 512) {
                        if (this.opponent.fallFlag != 0 && this.opponent.stateType != 0) {
                            if (this.opponent.fallFlag == 0 || this.opponent.stateType == 256) {
                                this.opponent.curState = 5010;
                            }
                        }
                        else {
                            this.opponent.curState = 5000;
                        }
                    }
                    else {
                        // A knockdown hit, or a hit on an opponent in stateType 512, sends the
                        // opponent to 5020. There hitDef[58] can make them fall.
                        this.opponent.curState = 5020;
                        if (hitDef[58] == 1) {
                            this.opponent.fallFlag = 1;
                        }
                    }
                    this.opponent.pendingState = this.opponent.curState;
                    this.opponent.stateSubTime = 0;
                    ++this.opponent.stateChanges;
                    this.opponent.stopTime = 0;
                    this.opponent.continueTimer = 0;
                    // The damage is scaled one division at a time: 40 with attackMul 150 and
                    // defenceMul 50 gives 60, then 30.
                    this.opponent.life = Math.max(this.opponent.life - hitDef[11] * this.attackMul / 100 * this.opponent.defenceMul / 100, 0);
                    if (hitDef[66] == 0 && this.opponent.life == 0) {
                        this.opponent.life = 1;
                    }
                    // The juggle cost is charged only when the hit leaves the opponent falling.
                    if (this.opponent.fallFlag == 1) {
                        this.juggleCount += this.juggleCost;
                    }
                    BattleCanvas.shakeTimer = hitDef[74];
                    BattleCanvas.shakeAmount = hitDef[76];
                    // The sign is positive when the fighters face each other and negative when the
                    // opponent faces away.
                    this.opponent.fallVelX = hitDef[53] * ((this.facing == -this.opponent.facing) ? 1 : -1);
                    this.opponent.fallVelY = hitDef[54];
                    this.powerLevel = Math.max(this.powerLevel + hitDef[70], 0);
                    this.opponent.powerLevel = Math.max(this.opponent.powerLevel + hitDef[72], 0);
                    // hitDef[45], hitDef[46] and hitDef[47] can turn the attacker or make the
                    // opponent face it after the hit.
                    if (hitDef[45] == -1) {
                        this.facing = -this.facing;
                    }
                    if (hitDef[46] == 1) {
                        this.facing = this.opponent.facing;
                    }
                    else if (hitDef[46] == -1) {
                        this.facing = -this.opponent.facing;
                    }
                    if (hitDef[47] == 1 && this.opponent.facingDistance < 0) {
                        this.opponent.facing = -this.opponent.facing;
                    }
                }
                if (!byProjectile) {
                    this.layer = hitDef[43];
                }
                // The opponent's layer is always set, but the attacker's only for a move hit.
                this.opponent.layer = hitDef[44];
                this.opponent.life = Math.min(this.opponent.life, this.opponent.maxLife);
                this.powerLevel = Math.min(this.powerLevel, this.powerMax);
                this.opponent.powerLevel = Math.min(this.opponent.powerLevel, this.opponent.powerMax);
                // The stored values use both multipliers in one division: hitDef[57] of 20 at 150
                // and 50 percent gives 20 * 7500 / 10000 = 15.
                this.opponent.pendingDamageKills = hitDef[68];
                this.opponent.pendingDamage = hitDef[57] * (this.attackMul * this.opponent.defenceMul) / 10000;
                this.opponent.airAnimType = hitDef[9];
                this.opponent.fallAnimType = hitDef[10];
                this.opponent.groundHitType = hitDef[22];
                this.opponent.airHitType = hitDef[23];
                this.opponent.hitDamage = hitDef[11] * (this.attackMul * this.opponent.defenceMul) / 10000;
                this.opponent.guardDamage = hitDef[12] * (this.attackMul * this.opponent.defenceMul) / 10000;
                this.opponent.hitBackUp = hitDef[25];
                this.opponent.hitBackZVel = hitDef[24];
                this.opponent.hitbackVelX = hitDef[29];
                this.opponent.hitbackVelY = hitDef[31];
                this.opponent.groundAnimType = hitDef[8];
                this.opponent.fallShakeTime = hitDef[77];
                this.opponent.fallShakeAmount = hitDef[79];
                // A ground animation type of 16 also starts a fixed shake and a full-white flash.
                if (hitDef[8] == 16) {
                    BattleCanvas.shakeTimer = 5;
                    BattleCanvas.shakeAmount = 4;
                    BattleCanvas.flashRed = 255;
                    BattleCanvas.flashGreen = 255;
                    BattleCanvas.flashBlue = 255;
                    BattleCanvas.flashDuration = 1;
                    BattleCanvas.flashMode = 1;
                }
                if (this.fightPhase == 3) {
                    this.life = this.savedLife;
                    this.opponent.life = this.opponent.savedLife;
                }
                // Reaction timing follows the new state. A living opponent in 5000 or 5080 uses
                // hitDef[26], [32] and [33]. A guard state uses [27] and [34] with no vertical
                // speed. 5020, 5090 or no life uses [28], [35] and [36].
                if ((this.opponent.curState != 5000 && this.opponent.curState != 5080) || this.opponent.life <= 0) {
                    if (this.opponent.curState > 129 && this.opponent.curState < 159 && this.opponent.life > 0) {
                        this.opponent.hitTimeCount = hitDef[27];
                        this.opponent.hitVelX = hitDef[34] * ((this.facing == -this.opponent.facing) ? 1 : -1);
                        this.opponent.hitVelY = 0;
                    }
                    else if (this.opponent.curState == 5020 || this.opponent.curState == 5090 || this.opponent.life <= 0) {
                        this.opponent.hitTimeCount = hitDef[28];
                        this.opponent.hitVelX = hitDef[35] * ((this.facing == -this.opponent.facing) ? 1 : -1);
                        this.opponent.hitVelY = hitDef[36];
                    }
                }
                else {
                    this.opponent.hitTimeCount = hitDef[26];
                    this.opponent.hitVelX = hitDef[32] * ((this.facing == -this.opponent.facing) ? 1 : -1);
                    this.opponent.hitVelY = hitDef[33];
                }
                // hitDef[51] forces the opponent to state 5000, but only when a move hit lands.
                if (hitDef[51] == 1 && this.moveHitFlag == 1 && !byProjectile) {
                    this.opponent.isStateChanged = true;
                    this.opponent.prevState = this.opponent.curState;
                    this.opponent.curState = 5000;
                    this.opponent.pendingState = this.opponent.curState;
                    this.opponent.stateSubTime = 0;
                    ++this.opponent.stateChanges;
                    this.opponent.stopTime = 0;
                    this.opponent.continueTimer = 0;
                }
                // hitDef[48] and hitDef[49] move this fighter and the opponent to new states. Values
                // below zero, including the -5 default kept by buildHitDef, leave the state
                // unchanged. The nested update() runs the attacker's new state during this frame.
                if (this.moveHitFlag == 1 || byProjectile) {
                    if (hitDef[48] >= 0) {
                        this.prevState = this.curState;
                        this.curState = hitDef[48];
                        this.pendingState = this.curState;
                        this.stateSubTime = 0;
                        ++this.stateChanges;
                        this.stopTime = 0;
                        this.continueTimer = 0;
                        // The nested update runs only while the controllers of a state are being
                        // walked. Otherwise the new state runs on the next pass.
                        if (this.inStateLoop) {
                            ++this.updateDepth;
                            this.update();
                            --this.updateDepth;
                        }
                    }
                    if (hitDef[49] >= 0) {
                        this.opponent.prevState = this.opponent.curState;
                        this.opponent.curState = hitDef[49];
                        this.opponent.pendingState = this.opponent.curState;
                        this.opponent.stateSubTime = 0;
                        ++this.opponent.stateChanges;
                        this.opponent.stopTime = 0;
                        this.opponent.continueTimer = 0;
                    }
                }
                // A projectile that has used its last hit either switches to its end animation or is
                // cleared when that animation is -1. Its hit boxes are zeroed in both cases.
                if (byProjectile && this.projHitsLeft[slot] <= 0 && this.projRemove[slot] != 0) {
                    if (this.projHitAnim[slot] != -1) {
                        this.projSprites[slot].setAnim(this.projHitAnim[slot], this.facing < 0);
                    }
                    else {
                        this.projIds[slot] = 0;
                        this.projAttrs[slot] = null;
                        this.projHitDef[slot] = null;
                    }
                    this.projVel[slot << 1] = 0;
                    this.projVel[(slot << 1) + 1] = 0;
                    this.projAccel[slot << 1] = 0;
                    this.projAccel[(slot << 1) + 1] = 0;
                }
                // Clearing the over flags lets the opponent's scripts see the new hit until its
                // counts run out.
                this.opponent.hitPauseOverFlag = 0;
                this.opponent.hitOverFlag = 0;
                this.opponent.stateSkipFlag = true;
                // A connected move is disarmed, so it cannot hit again until a type 15 controller
                // fires.
                if (!byProjectile) {
                    this.moveHitDef = null;
                    this.moveHitArmed = false;
                }
            }
        }
    }
    
    /**
     * Fires the pending move attack when this fighter is in moveType 512 and its attack box
     * overlaps either of the opponent's boxes. A successful hit clears moveHitArmed, so a move
     * connects only once until controller type 15 re-arms it.
     */
    public final void checkHit() {
        // The boxes come from SpriteAnim as left, top, width and height. The attack box must touch
        // either the hurt box or the body box.
        if (this.moveHitArmed && this.moveType == 512 && (overlaps(this.sprite.attackBox[0], this.sprite.attackBox[1], this.sprite.attackBox[2], this.sprite.attackBox[3], this.opponent.sprite.hurtBox[0], this.opponent.sprite.hurtBox[1], this.opponent.sprite.hurtBox[2], this.opponent.sprite.hurtBox[3])
                || overlaps(this.sprite.attackBox[0], this.sprite.attackBox[1], this.sprite.attackBox[2], this.sprite.attackBox[3], this.opponent.sprite.bodyBox[0], this.opponent.sprite.bodyBox[1], this.opponent.sprite.bodyBox[2], this.opponent.sprite.bodyBox[3]))) {
            this.applyHit(this.moveHitDef, false, -1);
        }
    }
    
    /**
     * For each live projectile whose stop has ended, it first resolves clashes with the opponent's
     * projectiles, using projPriority as the number of clashes the projectile survives. It then tests
     * the projectile against the opponent's body boxes. A new hit needs projMissTime + projHitPause
     * frames to pass since the projectile's last hit.
     */
    public final void checkProjectileHit() {
        for (int i = 0; i < this.projIds.length; ++i) {
            // A slot takes part only while it holds an id, its hit pause has ended, and it still
            // has hits left.
            if (this.projIds[i] != 0 && this.projHitPause[i] <= 0 && this.projCanHit[i]) {
                for (int j = 0; j < this.opponent.projIds.length; ++j) {
                    if (this.opponent.projIds[j] != 0 && overlaps(this.projSprites[i].hurtBox[0], this.projSprites[i].hurtBox[1], this.projSprites[i].hurtBox[2], this.projSprites[i].hurtBox[3], this.opponent.projSprites[j].hurtBox[0], this.opponent.projSprites[j].hurtBox[1],
                            this.opponent.projSprites[j].hurtBox[2], this.opponent.projSprites[j].hurtBox[3])) {
                        // With projRemove 0 the priority never drops, so clashes cancel such a
                        // projectile only when its priority started at 0 or below.
                        if (this.projRemove[i] != 0) {
                            --this.projPriority[i];
                        }
                        if (this.projPriority[i] <= 0) {
                            if (this.projCancelAnim[i] != -1) {
                                this.projSprites[i].setAction(this.projCancelAnim[i]);
                            }
                            else {
                                this.projIds[i] = 0;
                                this.projAttrs[i] = null;
                                this.projHitDef[i] = null;
                            }
                            this.projVel[i << 1] = 0;
                            this.projVel[(i << 1) + 1] = 0;
                            this.projAccel[i << 1] = 0;
                            this.projAccel[(i << 1) + 1] = 0;
                        }
                    }
                }
                // projIds is checked again because a clash may have just cleared the slot. With
                // the last hit at frame 100, a miss time of 5 and no pause, the next hit can land
                // from frame 106.
                if (BattleCanvas.frameCounter - this.projLastHitFrame[i] > this.projMissTime[i] + this.projHitPause[i] && this.projIds[i] != 0 && (overlaps(this.projSprites[i].attackBox[0], this.projSprites[i].attackBox[1], this.projSprites[i].attackBox[2], this.projSprites[i].attackBox[3],
                        this.opponent.sprite.hurtBox[0], this.opponent.sprite.hurtBox[1], this.opponent.sprite.hurtBox[2], this.opponent.sprite.hurtBox[3])
                        || overlaps(this.projSprites[i].attackBox[0], this.projSprites[i].attackBox[1], this.projSprites[i].attackBox[2], this.projSprites[i].attackBox[3], this.opponent.sprite.bodyBox[0], this.opponent.sprite.bodyBox[1], this.opponent.sprite.bodyBox[2], this.opponent.sprite.bodyBox[3]))) {
                    this.applyHit(this.projHitDef[i], true, i);
                }
            }
        }
    }
    
    /**
     * Builds the 81-entry hit definition from the controller values that start at offset. Each
     * value is converted to an integer. Where a field is left at its default, it copies an earlier
     * field: -1 for many fields, or the raw 1 marker for others. For example, fields 9 and 10 take
     * field 8's value. The copying relies on the loop running upward, so the source field is
     * always filled before the field that copies it.
     */
    private int[] buildHitDef(final int[] values, final int offset) {
        final int[] hitDef = new int[81];
        // hitDef[i] takes values[i + offset], so the caller must have evaluated at least offset +
        // 81 values.
        for (int i = 0; i < hitDef.length; ++i) {
            // The -1 defaults are tested after the shift, so any value from -1.0 up to just below
            // 0 selects the copy.
            if (i == 9 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[8];
            }
            else if (i == 10 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[8];
            }
            else if (i == 15 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[13];
            }
            else if (i == 16 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[14];
            }
            else if (i == 18 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[17];
            }
            else if (i == 23 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[22];
            }
            else if (i == 25 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[24];
            }
            else if (i == 27 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[26];
            }
            else if (i == 28 && values[i + offset] >> this.fixedShift == -1) {
                hitDef[i] = hitDef[26];
            }
            else if (i == 34 && values[i + offset] == 1) {
                hitDef[i] = hitDef[32];
            }
            else if (i == 37 && values[i + offset] == 1) {
                hitDef[i] = hitDef[35];
            }
            else if (i == 38 && values[i + offset] == 1) {
                hitDef[i] = hitDef[36];
            }
            else if (i == 41 && values[i + offset] == 1) {
                hitDef[i] = 240;
            }
            else if (i == 42 && values[i + offset] == 1) {
                hitDef[i] = 320;
            }
            else if (i == 48 && values[i + offset] >> this.fixedShift == -5) {
                hitDef[i] = -5;
            }
            else if (i == 49 && values[i + offset] >> this.fixedShift == -5) {
                hitDef[i] = -5;
            }
            else if (i == 58 && values[i + offset] == 1) {
                hitDef[i] = hitDef[52];
            }
            else if (i == 61 && values[i + offset] == 1) {
                hitDef[i] = hitDef[26];
            }
            else if (i == 67 && values[i + offset] == 1) {
                hitDef[i] = hitDef[66];
            }
            else if (i == 68 && values[i + offset] == 1) {
                hitDef[i] = hitDef[66];
            }
            else {
                // Every other field becomes a whole number by an arithmetic shift, which rounds
                // toward negative infinity: 2.5 (640) gives 2 and -2.5 (-640) gives -3.
                hitDef[i] = values[i + offset] >> this.fixedShift;
            }
        }
        return hitDef;
    }
}
