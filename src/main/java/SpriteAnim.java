import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays the actions of one anim record of /anim.bin (tables filled by BattleCanvas.loadAnimations)
 * with the image of a FrameSet. An action is a list of elements (frame, delay in ticks, offset);
 * a frame is a list of module placements. Layout and byte meanings: the anim.bin contract.
 */
public final class SpriteAnim {
    static byte[][] moduleData, frameModules, frameBoxes, actionFrames, actionDelays, actionPositions;
    static short[][] frameOffsets, actionOffsets;

    // element index within the current action
    int frame;
    // set when the last element's delay runs out; cleared by setAction or by the caller
    boolean finished;
    int action = -1;
    boolean flipped;
    // screen-space boxes x, y, w, h, recomputed by draw()
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] hurtBox = new int[4];

    private int animId = -1;
    private FrameSet frames;
    private boolean loop;
    private int tick;
    // frame and finished as update() left them, to notice a restart written from outside
    private int seenFrame;
    private boolean seenFinished;
    private int posX;
    private int posY;
    private int clipX;
    private int clipY;
    private int clipW = 176;
    private int clipH = 220;

    SpriteAnim() {
    }

    SpriteAnim(int animId, int action, FrameSet frames, boolean loop) {
        this.animId = animId;
        this.frames = frames;
        this.loop = loop;
        if (action >= 0) {
            setAction(action);
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    void setAnim(int a, boolean flip) {
        setAction(a);
        flipped = flip;
    }

    // Always restarts. An action the anim does not have means no action, already finished.
    void setAction(int a) {
        action = a;
        frame = 0;
        tick = 0;
        finished = false;
        clearBoxes();
        if (a < 0 || animId < 0 || actionOffsets[animId] == null || a >= actionOffsets[animId].length - 1) {
            action = -1;
            finished = true;
        }
    }

    // One tick. Past the last element: finished, then back to element 0 (loop) or hold the last.
    void update() {
        int e = element();
        if (e < 0) {
            return;
        }
        if (frame != seenFrame || finished != seenFinished) {
            tick = 0;
        }
        // an out-of-range frame (the fighter may write -1) becomes the element shown
        frame = e - actionOffsets[animId][action];
        int delay = actionDelays[animId][e] & 0xFF;
        if (delay > 0 && ++tick > delay) {
            tick = 1;
            if (e >= actionOffsets[animId][action + 1] - 1) {
                finished = true;
                if (loop) {
                    frame = 0;
                }
            } else {
                frame++;
            }
        }
        seenFrame = frame;
        seenFinished = finished;
    }

    void draw(Graphics g, boolean unused, boolean flip) {
        flipped = flip;
        clearBoxes();
        int e = element();
        if (e < 0) {
            return;
        }
        int ax = posX + (flip ? -actionPositions[animId][e * 2] : actionPositions[animId][e * 2]);
        int ay = posY + actionPositions[animId][e * 2 + 1];
        int f = actionFrames[animId][e] & 0xFF;
        byte[] b = frameBoxes[animId];
        if (b != null && f * 12 + 12 <= b.length) {
            setBox(attackBox, b, f * 12, ax, ay, flip);
            setBox(bodyBox, b, f * 12 + 4, ax, ay, flip);
            setBox(hurtBox, b, f * 12 + 8, ax, ay, flip);
        }
        drawFrameFlip(g, ax, ay, f, flip);
    }

    void drawFrame(Graphics g, int x, int y, int frame) {
        drawFrameFlip(g, x, y, frame, false);
    }

    void drawFrameFlip(Graphics g, int x, int y, int frame, boolean flip) {
        Image img = frames == null ? null : frames.image;
        if (img == null || clipW <= 0 || frameOffsets[animId] == null || frame < 0 || frame >= frameOffsets[animId].length - 1) {
            return;
        }
        short[] fo = frameOffsets[animId];
        byte[] m = moduleData[animId];
        byte[] p = frameModules[animId];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        for (int i = fo[frame]; i < fo[frame + 1]; i += 4) {
            int k = (p[i] & 0xFF) * 5;
            if (k + 5 > m.length) {
                continue;
            }
            int mx = m[k] & 0xFF;
            int my = m[k + 1] & 0xFF;
            int mw = m[k + 2] & 0xFF;
            int mh = m[k + 3] & 0xFF;
            if (mw == 0 || mh == 0 || mx + mw > img.getWidth() || my + mh > img.getHeight()) {
                continue;
            }
            boolean mirror = flip ^ ((p[i + 3] & 1) != 0);
            g.drawRegion(img, mx, my, mw, mh, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    flip ? x - p[i + 1] - mw : x + p[i + 1], y + p[i + 2], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // Index into the action tables of the current element, frame clamped to the action; -1 if none.
    private int element() {
        if (action < 0) {
            return -1;
        }
        int first = actionOffsets[animId][action];
        int last = actionOffsets[animId][action + 1] - 1;
        if (last < first) {
            return -1;
        }
        return frame < 0 ? first : (first + frame > last ? last : first + frame);
    }

    private void clearBoxes() {
        for (int i = 0; i < 4; i++) {
            attackBox[i] = 0;
            bodyBox[i] = 0;
            hurtBox[i] = 0;
        }
    }

    private static void setBox(int[] box, byte[] b, int i, int ax, int ay, boolean flip) {
        int w = b[i + 2] & 0xFF;
        box[0] = flip ? ax - (b[i] + w) : ax + b[i];
        box[1] = ay + b[i + 1];
        box[2] = w;
        box[3] = b[i + 3] & 0xFF;
    }
}
