/*
 * Tests the ixrarix_2 worm puzzle by dragging worm ends and reading each body back from the
 * puzzle's worm set. body formats worm i as head-first "xy " pairs, so a whole body can be
 * compared in one string.
 */
package ixrarix;

import static org.junit.Assert.*;

import org.junit.Test;

import renvoLix.puzzHost;

public class ixrarixTest extends puzzHost {

    String body(int i) {
        // Reads straight from wormSet, so the index follows the order of that set.
        ixrarix_2.worm w = (ixrarix_2.worm)((ixrarix_2)puzz()).wormSet.elementAt(i);
        return cells(w.body, w.bLen);
    }

    @Test
    public void wormsDraggedOntoTheirShadesWin() {
        start("class", "ixrarix.ixrarix_2", "title0", "Swap Corners", "puzzle0", "4400EE03EE31SS30SS");
        open();
        drag(3,1, 3,0);
        assertEquals("30 31 32 ", body(1));
        assertNull(popup("Win!"));
        drag(0,0, 0,1, 0,2, 0,3, 1,3, 2,3);
        assertEquals("23 13 03 ", body(0));
        assertTrue(text(popup("Win!")).contains("Congratulations"));
        // Once the win has shown, a further drag leaves the body unchanged.
        drag(2,3, 2,2);
        assertEquals("23 13 03 ", body(0));
    }

    @Test
    public void onlyAnEndMovesAndOnlyOneFreeSquareAtATime() {
        start("class", "ixrarix.ixrarix_2", "title0", "Hook", "puzzle0", "5410SSE33NNW");
        open();
        // A middle cell, a head moved onto its own body and a jump of two squares: the body
        // checked below shows none of these changed the worm.
        drag(1,1, 0,1);
        drag(1,0, 1,1);
        drag(1,0, 3,0);
        assertEquals("10 11 12 22 ", body(0));
        // Dragging the (2,2) end through two free squares moves the worm two steps: two new cells
        // join at that end, and (1,0) and (1,1) drop off the other end.
        drag(2,2, 3,2, 3,3);
        assertEquals("12 22 32 33 ", body(0));
        // The (1,2) end is then pulled back three squares to (0,0).
        drag(1,2, 1,1, 1,0, 0,0);
        assertEquals("00 10 11 12 ", body(0));
    }
}
