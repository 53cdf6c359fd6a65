import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one image, read from path + ".png" by load() and created by build(). SpriteAnim reads
 * image at draw time, so a released set simply draws nothing.
 */
public final class FrameSet {
    Image image;
    private byte[] bytes;

    public FrameSet() {
    }

    void load(String path) {
        release();
        try {
            InputStream in = FrameSet.class.getResourceAsStream(new StringBuffer().append(path).append(".png").toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            bytes = out.toByteArray();
        } catch (Exception e) {
            bytes = null;
        }
    }

    // palette and unused are always 0
    void build(int palette, int unused) {
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            image = null;
        }
    }

    void release() {
        image = null;
        bytes = null;
    }

    // only called from dead code
    void draw(Graphics g, int n, int x, int y, int t) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
