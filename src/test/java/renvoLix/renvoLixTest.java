/*
 * Tests the renvoLix_2 applet shell itself: the launch button, the puzzle-list parameters, menus,
 * popups, mode switching, options, generation and event routing. It uses real puzzle classes and
 * recPuzz. Each call to start replaces the applet, so one test can compare several parameter sets.
 * Checks go through menu item presence, the title label, popup text and rendered images.
 */
package renvoLix;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class renvoLixTest extends puzzHost {

    static final String CORNER = "4400EEX12EEX@024^330", MAKEWAY = "5502NEX10EX#00#14#21#42^031^041",
        TWIN = "223212121200S20S", FIVE = "45541253124152352434131400SSS40SSS";

    @Test
    public void startShowsButtonThatOpensFirstPuzzle() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER, "title1", "END", "puzzle1", "END");
        // Before open, component 0 of the applet is the launch button.
        assertEquals("Click here to play", ((Button)applet.getComponent(0)).getLabel());
        open();
        assertTrue(applet.puzzFrame.isVisible());
        assertEquals("Wrig09c", applet.puzzFrame.getTitle());
        assertEquals("Puzzle: Corner", label());
        assertSame(applet.puzzList.elementAt(0), puzz());
    }

    @Test
    public void puzzleListEndsAtEndOrGapAndMenusMoveWithinIt() {
        start("class", "jallara.wrig09c", "title0", "A", "puzzle0", CORNER, "title1", "B", "puzzle1", CORNER,
            "title2", "END", "puzzle2", "END", "title3", "C", "puzzle3", CORNER);
        // The list stops at the first "END" title, so C at index 3 is never read.
        assertEquals(2, applet.puzzList.size());
        open();
        menu("B");
        assertEquals("Puzzle: B", label());
        menu("Next");
        // Next on the last puzzle stays on it; likewise two Previous from B stop at A.
        assertEquals("Puzzle: B", label());
        menu("Previous");
        menu("Previous");
        assertEquals("Puzzle: A", label());
        menu("Next");
        assertEquals("Puzzle: B", label());

        String[] gap = { "class", "jallara.wrig09c", "title0", "A", "puzzle0", CORNER, "title2", "C", "puzzle2", CORNER,
            "title3", "END", "puzzle3", "END" };
        start(gap);
        // Index 1 is missing, so without allowgaps the list stops after index 0, and with one
        // puzzle there is no Next item.
        assertEquals(1, applet.puzzList.size());
        assertNull(item("Next"));
        String[] gaps = java.util.Arrays.copyOf(gap, gap.length + 2);
        gaps[gap.length] = "allowgaps";
        gaps[gap.length + 1] = "true";
        start(gaps);
        // With allowgaps true the gap is skipped and C at index 2 is read; END at index 3 still
        // ends the list.
        assertEquals(2, applet.puzzList.size());
        assertNotNull(item("C"));
    }

    @Test
    public void restartMenuAndSpaceKeyRestoreThePuzzle() {
        start("class", "jallara.jallara_2", "title0", "Make Way", "puzzle0", MAKEWAY);
        open();
        String fresh = soln();
        drag(0,2, 1,2);
        assertTrue(soln().contains("Moves: B:R"));
        menu("Restart");
        assertEquals(fresh, soln());
        drag(0,2, 1,2);
        // The space key restores the puzzle just as the Restart menu does.
        key(KeyEvent.VK_SPACE, ' ');
        assertEquals(fresh, soln());
    }

    @Test
    public void exitAndCloseBoxHideTheFrameAndTheButtonReopensIt() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        Frame f = applet.puzzFrame;
        menu("Exit");
        assertFalse(f.isVisible());
        open();
        assertTrue(f.isVisible());
        // The close box hides the frame rather than disposing it, since the same frame f is shown
        // again below.
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        assertFalse(f.isVisible());
        open();
        assertTrue(f.isVisible());
    }

    @Test
    public void helpShowsRulesInAPopupAndAboutListsTheCredits() {
        start("class", "ixrarix.ixrarix_2", "title0", "Hook", "puzzle0", "5410SSE33NNW");
        open();
        menu("Rules");
        Dialog d = popup("Instructions");
        assertTrue(text(d).contains("drag the wriggley worms"));
        // The dialog's component 1 is a container whose first component is the close button;
        // pressing it disposes the dialog.
        press((Button)((java.awt.Container)d.getComponent(1)).getComponent(0));
        assertFalse(d.isDisplayable());
        menu("Rules");
        d = popup("Instructions");
        d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
        assertFalse(d.isDisplayable());

        Menu about = (Menu)item("About");
        String[] want = { "Wriggle Version 0.2", "RenvoLix version 3.00", "(c) Jane Doe 2002-2020", "www.puzzlesite.example" };
        // About is a submenu holding exactly these four labels, in this order.
        assertEquals(want.length, about.getItemCount());
        for (int i=0; i<want.length; i++) assertEquals(want[i], about.getItem(i).getLabel());
    }

    @Test
    public void solveShowsTheSolutionAndSolnValuesReachThePuzzle() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        String s = soln();
        // The Solve text begins with the unchanged layout, followed by the solution line.
        assertTrue(s, s.startsWith("Puzz: " + CORNER + "\nSolution: B:"));
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER, "solve", "disable");
        assertNull(item("Solve"));

        recPuzz.log.setLength(0);
        start("class", "renvoLix.recPuzz", "title0", "A", "puzzle0", "5410SSE33NNW", "soln0", "S0");
        assertEquals("solnS0 ", recPuzz.log.toString());
        start("class", "renvoLix.recPuzz", "title0", "A", "puzzle0", "5410SSE33NNW", "soln0", "S0", "solve", "disable");
        // The log is not cleared after the first start. It still holds one entry, so with solve
        // disabled soln0 never reaches the puzzle.
        assertEquals("solnS0 ", recPuzz.log.toString());
    }

    @Test
    public void designAndPlaySwitchModesUnlessDisabled() {
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER);
        open();
        menu("Design");
        // Design names the puzzle "Edit-me" with its size; Play then names it "Hand-edit".
        assertEquals("Puzzle: Edit-me (4x4)", label());
        menu("Play");
        assertEquals("Puzzle: Hand-edit (4x4)", label());
        start("class", "jallara.wrig09c", "title0", "Corner", "puzzle0", CORNER, "design", "disable");
        assertNull(item("Design"));
        assertNull(item("Play"));
    }

    static int dark(BufferedImage img) {
        int n = 0;
        // The mask drops the alpha byte, so only pure black pixels are counted.
        for (int y=0; y<img.getHeight(); y++) for (int x=0; x<img.getWidth(); x++) if ((img.getRGB(x, y) & 0xffffff) == 0) n++;
        return n;
    }

    @Test
    public void optionsMenuSelectsEachListedOption() {
        start("class", "zennevio.zennevio_2", "title0", "Twin Steps", "puzzle0", TWIN);
        open();
        Menu opts = (Menu)item("Options");
        assertEquals(3, opts.getItemCount());
        int plain = dark(render());
        menu("tunnel mode");
        // Tunnel mode draws more black; selecting no walls brings the count back to the plain
        // drawing's.
        assertTrue(dark(render()) > plain);
        menu("no walls");
        assertEquals(plain, dark(render()));
    }

    static int moves(String s) {
        // The greedy leading .* picks the last match, and the pattern reads both "moves 7" in the
        // label and "Moves: 7" in the Solve text. With no match the string is left whole and
        // parseInt throws.
        return Integer.parseInt(s.replaceAll("(?s).*[Mm]oves:? (\\d+).*", "$1"));
    }

    @Test
    public void autoGenerateGivesASolvablePuzzleTitledWithItsMovesUnlessDisabled() {
        start("class", "zennevio.zennevio_2", "title0", "Five Colours", "puzzle0", FIVE);
        open();
        long t0 = System.currentTimeMillis();
        menu("Auto-generate");
        // Generation must finish within 8 seconds of wall-clock time.
        assertTrue(System.currentTimeMillis() - t0 < 8000);
        assertTrue(label(), label().startsWith("Puzzle: Auto-generated (moves "));
        // The move count in the title matches the one Solve reports.
        assertEquals(moves(label()), moves(soln()));
        start("class", "zennevio.zennevio_2", "title0", "Five Colours", "puzzle0", FIVE, "generate", "disable");
        assertNull(item("Auto-generate"));
    }

    @Test
    public void mouseKeysAndButtonsReachThePuzzle() {
        start("class", "renvoLix.recPuzz", "title0", "A", "puzzle0", "5410SSE33NNW");
        open();
        recPuzz.log.setLength(0);
        drag(0,0, 1,0);
        // Press logs clickfalse, each drag step logs drag, and release logs clicktrue.
        assertEquals("clickfalse drag clicktrue ", recPuzz.log.toString());
        recPuzz.log.setLength(0);
        key(KeyEvent.VK_X, 'x');
        key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        key(KeyEvent.VK_L, 'l');
        key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        key(KeyEvent.VK_H, 'h');
        assertEquals("keyx key\uffff nav0 keyl nav1 key\uffff nav2 keyh nav3 ", recPuzz.log.toString());
        recPuzz.log.setLength(0);
        press(applet.btnNorth);
        press(applet.btnEast);
        press(applet.btnSouth);
        press(applet.btnWest);
        // The N, E, S and W buttons give directions 0 to 3.
        assertEquals("nav0 nav1 nav2 nav3 ", recPuzz.log.toString());
    }

    /**
     * main shows a frame titled "Standalone" whose first component is the applet. The frame is
     * disposed but the applet is still used, and null comes back if no such frame is visible.
     */
    static renvoLix_2 standAlone(String cls) {
        renvoLix_2.main(new String[] { cls });
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f.getTitle().equals("Standalone")) {
                f.dispose();
                return (renvoLix_2)f.getComponent(0);
            }
        }
        return null;
    }

    @Test
    public void standaloneMainPlaysTheNamedClass() {
        applet = standAlone("jallara.wrig09c");
        assertEquals("Click here to play", ((Button)applet.getComponent(0)).getLabel());
        open();
        assertEquals("Puzzle: sample", label());
        assertNotNull(item("Solve"));
        assertNotNull(item("Design"));
        assertNotNull(item("Play"));
        BufferedImage before = render();
        drag(1,2, 1,1);
        // The drag changes the drawing, so standalone play takes mouse input.
        assertFalse(same(before, render()));

        applet = standAlone("zennevio.zennevio_2");
        assertNotNull(item("Options"));
        assertNotNull(item("Auto-generate"));
    }
}
