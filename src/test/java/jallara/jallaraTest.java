/*
 * Tests the jallara puzzles jallara_2, wrig09b and wrig09c by dragging worms, reading move counts
 * and the labelled lines of the Solve popup, and replaying the built-in solver's answers. line
 * pulls one labelled line out of popup text. design makes one edit in design mode and returns the
 * saved layout. end and replay turn a solution string into mouse drags on the live worms. The
 * solver test loops over several layouts in one test, closing every window between them.
 */
package jallara;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;

import org.junit.Test;

import renvoLix.puzzHost;

public class jallaraTest extends puzzHost {

    /**
     * Shared layouts, reused by several tests and by the solver check.
     */
    static final String CHANNEL = "4600EEX13EEX#04#14#24#05#15#25^340^350", CORNER = "4400EEX12EEX@024^330",
        GATE = "5400EEX30SSX11SX@016@206^430";

    /**
     * Returns the rest of the first line that begins with start, or null when none does; one test
     * relies on that null to show a line is absent.
     */
    static String line(String text, String start) {
        for (String l : text.split("\n")) if (l.startsWith(start)) return l.substring(start.length());
        return null;
    }

    @Test
    public void jallaraCountsMovesAndShowsTheWinCode() {
        start("class", "jallara.jallara_2", "title0", "Make Way", "puzzle0", "5502NEX10EX#00#14#21#42^031^041");
        open();
        drag(0,2, 0,3);
        drag(0,2, 1,2, 2,2, 3,2);
        drag(1,0, 1,1, 0,1, 0,2, 0,3);
        assertNull(popup("Congratulations!"));
        drag(0,3, 0,4);
        assertTrue(text(popup("Congratulations!")).contains("Code : W5G9X"));
        assertEquals(2, ((jallara_2)puzz()).movecount);
        // The first drag adds nothing. The second gives B:RRR (three steps right). The third and
        // fourth are one run by the same worm, merged into R:DLDDD, which is why movecount is 2
        // and not 3.
        assertEquals("B:RRR/R:DLDDD", line(soln(), "Moves: "));
    }

    @Test
    public void jallaraDrawsOneUnitWormsAndHighDotsAndGrowsAWormPast32Units() {
        String big = "ff00EEEEEEEEEEEEEESWWWWWWWWWWWWWWSEX";
        start("class", "jallara.jallara_2", "title0", "One", "puzzle0", "5502X10EX^227^031^041", "title1", "Big", "puzzle1", big);
        open();
        // Draws the first puzzle once, which also lays it out, before moving on to the big one.
        render();
        menu("Next");
        menu("Design");
        click(1,2);
        click(1,2);
        drag(1,2, 2,2);
        menu("Play");
        // The expected layout is big with one more E, added by the design drag from (1,2) to
        // (2,2).
        assertEquals("ff00EEEEEEEEEEEEEESWWWWWWWWWWWWWWSEEX", line(soln(), "Puzz: "));
    }

    @Test
    public void wrig09bCountsWrigglesAndInchesToTheExit() {
        start("class", "jallara.wrig09b", "title0", "Channel", "puzzle0", CHANNEL);
        open();
        drag(1,3, 0,3);
        drag(2,0, 3,0, 3,1, 3,2, 3,3);
        // The buffer is read straight off the puzzle's nest.
        wrig09b.moveBuffer mb = ((wrig09b)puzz()).nest.moveBuff;
        assertEquals(2, mb.wriggleCount);
        // Two wriggles: one inch (L) for R, and four inches (RDDD) for B through
        // (3,0),(3,1),(3,2),(3,3), five in all.
        assertEquals(5, mb.inchCount);
        assertEquals("R:L/BT:RDDD", line(soln(), "Moves (saved): "));
        drag(3,3, 3,4);
        // One more inch does not yet solve it; the next one brings "Solved!".
        assertNull(popup("Wriggle"));
        drag(3,4, 3,5);
        assertEquals("Solved!", text(popup("Wriggle")).trim());
    }

    @Test
    public void wrig09cWallsAndTheExitAdmitOnlyWormZero() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        drag(3,2, 3,3);
        drag(1,2, 0,2, 0,3);
        // The first drag records nothing, and the second records only its step to (0,2): the step
        // to (0,3) is refused.
        assertEquals("R:L", ((wrig09c)puzz()).nest.getMoves());
        drag(2,0, 3,0, 3,1, 3,2);
        assertNull(popup("Wriggle"));
        drag(3,2, 3,3);
        assertNotNull(popup("Wriggle"));
    }

    @Test
    public void wrig09cDesignCyclesTheWallsOfACell() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        // Each pass clicks (1,1) once in design, so the wall code of that cell steps through these
        // five in order, the last being none; each pass starts from the layout saved by the pass
        // before.
        String[] walls = { "@112", "@114", "@116", "#11", "" };
        for (String w : walls) {
            menu("Design");
            assertEquals("Puzzle: Edit-me (4x4)", label());
            click(1,1);
            menu("Play");
            assertEquals("4400EEX12EEX" + w + "@024^330", line(soln(), "Puzz: "));
        }
    }

    /** Design, selects the worm at (x,y) with two clicks, presses the key, Play: the layout saved. */
    String design(int x, int y, int code, char ch) {
        menu("Design");
        click(x,y);
        click(x,y);
        key(code, ch);
        menu("Play");
        // Play saves the edit, so the Puzz line shows the result.
        return line(soln(), "Puzz: ");
    }

    @Test
    public void designKeyBOnTheFirstWormKeepsEveryWorm() {
        start("class", "jallara.wrig09b", "title0", "Channel", "puzzle0", CHANNEL);
        open();
        assertTrue(design(0,0, KeyEvent.VK_B, 'b').startsWith("4600EEX13EEX#"));
        // Each call starts from the layout the previous call saved, so these three prefixes must
        // be checked in this order.
        assertTrue(design(1,3, KeyEvent.VK_B, 'b').startsWith("4613EEX00EEX#"));
        assertTrue(design(1,3, KeyEvent.VK_D, 'd').startsWith("4600EEX#"));
    }

    @Test
    public void solveReportsThePlayersMovesOnlyWhenThereAreSome() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        // Before any move the saved-moves line is absent, so line returns null.
        assertNull(line(soln(), "Moves (saved): "));
        drag(1,2, 0,2);
        assertEquals("R:L", line(soln(), "Moves (saved): "));
    }

    Point end(int index, boolean tail) {
        // Both puzzle classes keep their worms in a nest indexed from 0.
        Object w = (puzz() instanceof wrig09b ? ((wrig09b)puzz()).nest : ((wrig09c)puzz()).nest).elementAt(index);
        if (w instanceof wrig09b.worm) return tail ? ((wrig09b.worm)w).getTail() : ((wrig09b.worm)w).getHead();
        return tail ? ((wrig09c.worm)w).getTail() : ((wrig09c.worm)w).getHead();
    }

    /** Plays a solution such as "BT:#2#5#R:L/BT:RDDD" with the mouse. */
    void replay(String soln) {
        // For "BT:#2#5#R:L/BT:RDDD", the text after the last '#' is "R:L/BT:RDDD", which splits
        // into the wriggles "R:L" and "BT:RDDD".
        for (String wriggle : soln.substring(soln.lastIndexOf('#') + 1).split("/")) {
            int c = wriggle.indexOf(':');
            // The first letter's place in "BRGYMCOP" gives the worm index. A colon at index 2
            // means a second letter came before it, and that picks the tail, so "BT:" is worm 0's
            // tail.
            Point p = new Point(end("BRGYMCOP".indexOf(wriggle.charAt(0)), c == 2));
            // Room for the start cell plus one cell per direction letter: "BT:RDDD" has length 7
            // and c is 2, so 10 ints, five cells.
            int[] cells = new int[2 * (wriggle.length() - c)];
            cells[0] = p.x;
            cells[1] = p.y;
            for (int k = c + 1; k < wriggle.length(); k++) {
                char d = wriggle.charAt(k);
                // R and L step x, D and U step y.
                p.translate(d == 'R' ? 1 : d == 'L' ? -1 : 0, d == 'D' ? 1 : d == 'U' ? -1 : 0);
                cells[2 * (k - c)] = p.x;
                cells[2 * (k - c) + 1] = p.y;
            }
            drag(cells);
        }
    }

    @Test
    public void solversFindTheFewestWrigglesAndInchesAndTheirSolutionsWin() {
        // Where the third entry is null, only the replay's win is checked, not the exact solution
        // text.
        String[][] puzzles = { { "jallara.wrig09c", GATE, "BT:#3#8#B:D/GT:D/BT:DRDDRR" }, { "jallara.wrig09c", CORNER, null },
            { "jallara.wrig09b", "4420EX13NX21WX#31#10^320^330", "B:#2#5#RT:D/B:DDRD" },
            { "jallara.wrig09b", "3611WX23WX#22#03#14#05^240^250", null },
            { "jallara.wrig09b", CHANNEL, null }, { "jallara.wrig09b", CHANNEL + "^321", null } };
        for (String[] p : puzzles) {
            start("class", p[0], "title0", "T", "puzzle0", p[1]);
            open();
            String soln = line(soln(), "Solution: ");
            if (p[2] != null) assertEquals(p[2], soln);
            replay(soln);
            // The layout is the message, so a failure names the puzzle that did not win.
            assertNotNull(p[1], popup("Wriggle"));
            // popup finds any visible dialog with the title, so windows are closed before the next
            // puzzle is checked.
            closeAll();
        }
    }
}
