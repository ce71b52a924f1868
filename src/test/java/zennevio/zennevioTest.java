/*
 * Tests zennevio_2, a single-worm puzzle, through its myWorm body and its Solve text. body formats
 * the worm head first as "xy " pairs.
 */
package zennevio;

import static org.junit.Assert.*;

import org.junit.Test;

import renvoLix.puzzHost;

public class zennevioTest extends puzzHost {

    String body() {
        zennevio_2.worm w = ((zennevio_2)puzz()).myWorm;
        return cells(w.body, w.bLen);
    }

    @Test
    public void wormReachesItsGoalAndSolveGivesTheShortestPath() {
        start("class", "zennevio.zennevio_2", "title0", "Twin Steps", "puzzle0", "223212121200S20S");
        open();
        String s = soln();
        // The solver's path takes three moves, and the drags below play three steps: two to (2,0)
        // without a win, then a third to (2,1) that wins.
        assertTrue(s, s.contains("\nSoln: Hees\nMoves: 3\n"));
        drag(0,0, 1,0, 2,0);
        assertNull(popup("Win!"));
        drag(2,0, 2,1);
        // The two-cell worm now has its head at (2,1), followed by (2,0).
        assertEquals("21 20 ", body());
        assertNotNull(popup("Win!"));
    }

    @Test
    public void solveKeepsGoingPastAThousandStates() {
        start("class", "zennevio.zennevio_2", "title0", "Wide", "puzzle0",
            "4788123456714567123471234567345671236712345623456712567123451234567100EEE01EEE");
        open();
        // The States count of 1266 is past a thousand, so the search must go on beyond that many
        // states.
        assertTrue(soln().contains("\nSoln: Hseee\nMoves: 4\nStates: 1266"));
    }

    @Test
    public void everyCellOfTheWormKeepsADifferentColour() {
        start("class", "zennevio.zennevio_2", "title0", "Five Colours", "puzzle0", "45541253124152352434131400SSS40SSS");
        open();
        drag(0,0, 1,0);
        // The first drag is refused entirely, and the body stays as it started.
        assertEquals("00 01 02 03 ", body());
        drag(0,3, 1,3, 2,3);
        // Of the second drag only the step to (1,3) is taken; the step on to (2,3) is refused, and
        // the (0,0) cell drops off the other end.
        assertEquals("01 02 03 13 ", body());
    }
}
