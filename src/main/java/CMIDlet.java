/*
 * The first startApp stores this MIDlet and its Display in static fields, shows a BattleCanvas and
 * runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {
    static CMIDlet instance;
    static Display display;
    private BattleCanvas canvas;

    protected void startApp() {
        // Later calls after a pause only call showNotify, so no second canvas or thread is
        // started.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        canvas = new BattleCanvas();
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
