package renvoLix;

import static org.junit.Assert.assertNotNull;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * Does the host's part for the tests: hands the applet its parameters, starts it, and then works
 * the launch button, the menus and the puzzle canvas the way a user does.
 */
public abstract class puzzHost {

    protected renvoLix_2 applet;

    /** Each test runs on the event thread, as the host's events do. */
    @Rule
    public TestRule onEventThread = (base, description) -> new Statement() {
        public void evaluate() throws Throwable {
            final Throwable[] thrown = new Throwable[1];
            EventQueue.invokeAndWait(() -> {
                try { base.evaluate(); } catch (Throwable t) { thrown[0] = t; }
            });
            if (thrown[0] != null) throw thrown[0];
        }
    };

    protected renvoLix_2 start(String... params) {
        final HashMap<String,String> map = new HashMap<String,String>();
        for (int i=0; i+1<params.length; i+=2) map.put(params[i], params[i+1]);
        applet = new renvoLix_2();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return map.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        return applet;
    }

    protected void open() { press(applet.btnApplet); }
    protected stdPuzz puzz() { return applet.curPuzz; }
    protected String label() { return applet.labTitle.getText(); }

    /** A worm's first len cells as "xy " pairs, head first. */
    protected static String cells(java.awt.Point[] body, int len) {
        StringBuffer sb = new StringBuffer();
        for (int k=0; k<len; k++) sb.append(body[k].x).append(body[k].y).append(' ');
        return sb.toString();
    }

    protected static void press(Button b) {
        for (ActionListener l : b.getActionListeners()) l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    }

    /** The menu item of the puzzle frame with this label, or null. */
    protected MenuItem item(String label) {
        MenuBar bar = applet.fixedMenuBar;
        for (int i=0; i<bar.getMenuCount(); i++) {
            MenuItem found = find(bar.getMenu(i), label);
            if (found != null) return found;
        }
        return find(bar.getHelpMenu(), label);
    }

    private static MenuItem find(MenuItem m, String label) {
        if (m == null || m.getLabel().equals(label)) return m;
        if (!(m instanceof Menu)) return null;
        for (int i=0; i<((Menu)m).getItemCount(); i++) {
            MenuItem found = find(((Menu)m).getItem(i), label);
            if (found != null) return found;
        }
        return null;
    }

    protected void menu(String label) {
        MenuItem m = item(label);
        assertNotNull(label, m);
        for (ActionListener l : m.getActionListeners()) l.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getActionCommand()));
    }

    /** The visible popup with this title, or null. */
    protected static Dialog popup(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isVisible() && ((Dialog)w).getTitle().equals(title)) return (Dialog)w;
        }
        return null;
    }

    /** All the text of labels and text areas in c. */
    protected static String text(Container c) {
        StringBuffer sb = new StringBuffer();
        for (Component k : c.getComponents()) {
            if (k instanceof Label) sb.append(((Label)k).getText()).append('\n');
            if (k instanceof TextArea) sb.append(((TextArea)k).getText()).append('\n');
            if (k instanceof Container) sb.append(text((Container)k));
        }
        return sb.toString();
    }

    /** Actions > Solve: the text of the Solution popup, which is then closed. */
    protected String soln() {
        menu("Solve");
        Dialog d = popup("Solution");
        assertNotNull("Solution popup", d);
        d.dispose();
        return text(d);
    }

    /** Draws the puzzle as it shows on screen; this also brings its layout up to date. */
    protected BufferedImage render() {
        Canvas c = puzz().getCanvas();
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.update(img.getGraphics());
        return img;
    }

    protected static boolean same(BufferedImage a, BufferedImage b) {
        for (int y=0; y<a.getHeight(); y++) for (int x=0; x<a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    private int field(String name) {
        try {
            for (Class k = puzz().getClass(); k != null; k = k.getSuperclass()) {
                try {
                    Field f = k.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.getInt(puzz());
                } catch (NoSuchFieldException e) { }
            }
        } catch (IllegalAccessException e) { }
        throw new IllegalStateException(name);
    }

    /** Mouse events on the canvas: press on the cell (x,y) of the first pair, drag through the others, release. */
    protected void drag(int... cells) {
        render();
        int sq = field("sqsz"), ex = field("ex"), ey = field("ey");
        Canvas c = puzz().getCanvas();
        for (int i=0; i<cells.length; i+=2) {
            int px = ex + cells[i]*sq + sq/2, py = ey + cells[i+1]*sq + sq/2;
            int id = (i == 0) ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
            MouseEvent e = new MouseEvent(c, id, 0, MouseEvent.BUTTON1_DOWN_MASK, px, py, 1, false);
            if (i == 0) for (MouseListener l : c.getMouseListeners()) l.mousePressed(e);
            else for (MouseMotionListener l : c.getMouseMotionListeners()) l.mouseDragged(e);
            if (i+2 == cells.length) {
                e = new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, px, py, 1, false);
                for (MouseListener l : c.getMouseListeners()) l.mouseReleased(e);
            }
        }
    }

    /** A click on the cell (x,y): press and release. */
    protected void click(int x, int y) { drag(x, y); }

    protected void key(int code, char ch) {
        Canvas c = puzz().getCanvas();
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, ch);
        for (KeyListener l : c.getKeyListeners()) l.keyPressed(e);
    }

    @After
    public void closeAll() {
        for (Window w : Window.getWindows()) w.dispose();
    }
}
