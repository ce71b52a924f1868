/*
 * Tests the bridaVel.ixraRix puzzle through the shared test host, playing the Side Step layout and
 * editing it in design mode. Each test starts the applet with that one puzzle and opens its frame.
 * It then checks wins through the "Win!" popup and checks the layout through the first line of the
 * Solve popup. In the design test each expected layout builds on all the edits before it, so its
 * steps must stay in this order.
 */
package bridaVel;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

import renvoLix.puzzHost;

public class ixraRixTest extends puzzHost {

    /**
     * The starting layout for every test; the expected layout strings below are compared against
     * the layout after each step.
     */
    static final String SIDESTEP = "4522WX30SSXB02B13B33b031b041";

    @Test
    public void ownColourCellsLeadTheRedWormToTheCorner() {
        start("class", "bridaVel.ixraRix", "title0", "Side Step", "puzzle0", SIDESTEP);
        open();
        drag(2,2, 2,3, 2,4, 1,4, 0,4);
        assertNull(popup("Win!"));
        // The layout now differs from SIDESTEP, so the drag from (2,2) moved something without
        // winning.
        assertEquals("Puzz: 4514EX30SSXB02b031B13B33b041\nSoln: tbd\n", soln());
        // Restart brings back SIDESTEP, so the winning route below starts fresh with a first drag
        // from (1,2) to (1,1).
        menu("Restart");
        drag(1,2, 1,1);
        drag(3,2, 2,2, 2,3, 2,4, 1,4, 0,4);
        assertNotNull(popup("Win!"));
    }

    @Test
    public void designEditsCellsAndWormsAndPlayKeepsThem() {
        start("class", "bridaVel.ixraRix", "title0", "Side Step", "puzzle0", SIDESTEP);
        open();
        menu("Design");
        assertEquals("Puzzle: Edit-me (4x3)", label());
        click(2,0);
        click(1,1);
        click(1,1);
        // Only the prefix is compared, since the rest of the Solve text is not fixed by these
        // edits.
        assertTrue(soln().startsWith("Puzz: 4522WX30SSX04EXB20B02b031B13B33b041"));
        click(2,2);
        click(2,2);
        drag(2,2, 2,1, 1,1);
        assertTrue(soln().startsWith("Puzz: 4511ESWX30SSX04EXB20"));
        drag(1,1, 2,1);
        key(KeyEvent.VK_B, 'b');
        assertTrue(soln().startsWith("Puzz: 4521SWX30SSX04EXB20"));
        click(3,0);
        click(3,0);
        key(KeyEvent.VK_B, 'b');
        assertTrue(soln().startsWith("Puzz: 4530SSX21SWX04EXB20"));
        key(KeyEvent.VK_D, 'd');
        assertTrue(soln().startsWith("Puzz: 4521SWX04EXB20"));
        drag(0,4, 0,3);
        assertTrue(soln().startsWith("Puzz: 4521SWX03SXB20"));
        // Going back to Play renames the puzzle "Hand-edit" and keeps the edits made in design
        // mode.
        menu("Play");
        assertEquals("Puzzle: Hand-edit (4x3)", label());
        assertTrue(soln().startsWith("Puzz: 4521SWXB20B02b031B13B33b041"));
    }

    @Test
    public void designRestartBringsBackTheSpareWormAndReopeningTheOriginal() {
        start("class", "bridaVel.ixraRix", "title0", "Side Step", "puzzle0", SIDESTEP);
        open();
        menu("Design");
        click(2,0);
        menu("Play");
        menu("Design");
        click(3,0);
        click(3,0);
        drag(3,0, 3,1);
        // Restart is used while still in design mode; the layout checked below shows what it
        // restored.
        menu("Restart");
        key(KeyEvent.VK_B, 'b');
        drag(0,4, 0,3);
        assertTrue(soln().startsWith("Puzz: 4522WX30SSX03SXB20"));
        // After Exit and reopening, Play shows SIDESTEP again, so the design edits made here are
        // not kept.
        menu("Exit");
        open();
        menu("Play");
        assertEquals("Puzz: 4522WX30SSXB02b031B13B33b041\nSoln: tbd\n", soln());
    }
}
