/*
 * A test puzzle built on the ixrarix_2 worm puzzle that appends each call the applet makes on it
 * to one static log. Tests clear the log, act, and compare the text. It reports true from
 * wantNEWS, and navigate logs the direction number it gets.
 */
package renvoLix;

import java.awt.Panel;

/**
 * Test puzzle: the Wriggle puzzle with N/E/S/W buttons, logging what the applet hands it.
 */
public class recPuzz extends ixrarix.ixrarix_2 implements dragPuzz, keyPuzz, solvePuzz {
    /**
     * Static, so shared by every instance; tests call setLength(0) before the step they check.
     */
    static StringBuffer log = new StringBuffer();

    public recPuzz(String titleStr, String encStr) { super(titleStr, encStr); }
    public boolean wantNEWS() { return true; }
    public void navigate(int d) { log.append("nav" + d + " "); }
    public void mouseClick(boolean up, int x, int y) { log.append("click" + up + " "); }
    public void mouseDrag(int x, int y) { log.append("drag "); }
    /**
     * Returns true for every key.
     */
    public boolean keyPress(char c) { log.append("key" + c + " "); return true; }
    public void setSoln(String s) { log.append("soln" + s + " "); }
    public Panel getSolnInfo() { return null; }
    public int solnCount() { return 0; }
}
