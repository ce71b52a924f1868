/*
 * Runs a worm-sliding grid puzzle on an AWT canvas. loadPuzz parses a text encoding into a grid of
 * blocked and coloured section cells and a wormNest of worms. Mouse handlers pick up a worm's head
 * or tail and drag it one cell at a time, and update draws it all double-buffered. In play mode a
 * drag shifts the whole worm and records the move, and the puzzle is won once any worm covers the
 * bottom-right cell. Design mode lets the same drags grow or shrink a selected worm, toggle
 * blocked cells and commit a temporary worm moved up out of the bottom two rows. The solver
 * searches breadth-first by number of wriggles: each layout is a state whose byte encoding
 * rebuilds the shared nest field before every trial move, and layouts are keyed by a grid of shape
 * codes in which worms of equal length are interchangeable.
 */
package jallara;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.util.HashMap;
import java.util.Vector;

import renvoLix.designPuzz;
import renvoLix.dragPuzz;
import renvoLix.keyPuzz;
import renvoLix.popUpMessage;
import renvoLix.solvePuzz;
import renvoLix.stdPuzz;

/**
 * Wriggle -- Solve-All system
 * 
 */
public class wrig09b extends Canvas implements stdPuzz, dragPuzz, designPuzz, keyPuzz, solvePuzz {

	private static final long serialVersionUID = 1L;

	/**
	 * titleStr and encStr hold the current title and encoding; the o-prefixed copies keep the
	 * constructor arguments for reinit, and dEncStr keeps the layout captured by designMode, which
	 * restart reloads while in design mode.
	 */
	private String titleStr, encStr, oTitleStr, oEncStr, dEncStr;

	// static initial cell occupancy: -1 free, 15 blocked, otherwise section colour
	private int puzz[][];

	private Image offScrImg; // off-screen image for double-buffering

	// current run-time layout (game always fills canvas)
	//
	protected int sqsz; // current layout: per-square side

	protected int rows, cols; // current layout: puzz dim

	protected int ex, ey; // current layout: top-left centering excess

	private int maxLen; // maximum worm length

	// SolveAll

	private stateGroup solvedSG;
	/**
	 * Reason text that getSolnInfo shows when no solution is recorded, such as the state limit or
	 * an exception message.
	 */
	private String solvedMsg;

	// set once the win has been reported
	private boolean haveWon = false;

	/**
	 * PLAY records moves and checks for the win, DESIGN allows editing, and SOLVE is set while the
	 * solver drives tryDragTo, so neither the edit branch nor the win check runs then.
	 */
	static final int PLAY = 0;
	static final int DESIGN = 1;
	static final int SOLVE = 2;
	int gridMode = PLAY;

	// worms

	Color wormCols[] = { Color.blue, Color.red, Color.green, Color.yellow,
			Color.magenta, Color.cyan, Color.orange, Color.pink,
			Color.red, Color.green, Color.yellow, Color.magenta, Color.cyan,
			Color.orange, Color.pink,
	};

	/**
	 * Letters for move labels, indexed by worm index, so worms eight apart share a letter.
	 */
	char wormKey[] = { 'B', 'R', 'G', 'Y', 'M', 'C', 'O', 'P',
			'B', 'R', 'G', 'Y', 'M', 'C', 'O', 'P',
	};

	// move chars
	//
	static final int UU = 0, RR = 1, DD = 2, LL = 3;

	/**
	 * Segment codes for the byte encoding; getByteEnc packs them two bits each and addSeg reads
	 * them back, so each must stay within 0 to 3.
	 */
	static final byte XN = 0, XE = 1, XS = 2, XW = 3;

	/**
	 * Move letters indexed by the UU, RR, DD and LL codes that validate returns.
	 */
	char step[] = { 'U', 'R', 'D', 'L' };

	// INTERNAL case-block markers

	static final int W_END = 0x100;
	/**
	 * W_END, W_COR and W_STR mark an end, corner or straight unit; all sit above the low byte,
	 * which markup fills with the worm's solveId.
	 */
	static final int W_COR = 0x200;
	static final int W_STR = 0x400;

	/**
	 * Direction bits, 0x1000 to 0x8000: on an end they name the side its one neighbouring unit
	 * lies on, on a straight unit they name its axis.
	 */
	static final int W_N = W_END << 4;
	static final int W_E = W_END << 5;
	static final int W_S = W_END << 6;
	static final int W_W = W_END << 7;

	/**
	 * Mask of every shape bit, used by dumpGrid to drop the solveId from a cell value.
	 */
	static final int W_ALL = (W_N | W_E | W_S | W_W)
			| (W_END | W_COR | W_STR);
	static final int W_NS = (W_N | W_S);
	static final int W_EW = (W_E | W_W);

	/**
	 * Indexed by a cell's section colour, modulo the table's length.
	 */
	Color halfCols[] = { new Color(0x9999FF), new Color(0xFF9999),
			new Color(0x99FF99), new Color(0xFFFF99), new Color(0xFF9999),
			new Color(0x99FF99), new Color(0xFFFF99), };

	//

	Dimension curDim;
	/**
	 * The live worm list; reloadX replaces this field with a fresh nest, so worm objects or Points
	 * taken from it earlier no longer belong to the nest in use.
	 */
	wormNest nest;
	/**
	 * Solver table from state key to the first state built with that key; it exists only while
	 * goSolve runs.
	 */
	HashMap solnMap;

	/**
	 * One stateGroup per depth for the running solve; getInfo also counts its states for the state
	 * limit.
	 */
	private stateTree tree;

	//

	public wrig09b() {

		this("sample", "4412WNNEEESSW11WSSEEENNW");

	}

	public wrig09b(String title, String enc) {
		
		// Both current and original copies are kept so reinit can undo the title and encoding
		// changes that playMode and designMode make.
		titleStr = title;
		encStr = enc;
		oTitleStr = title;
		oEncStr = enc;

		setBackground(Color.white);
		setForeground(Color.black);

		// Parses encStr into cols, rows, puzz and a new nest; the rest of the class expects nest
		// to be set by this call.
		loadPuzz();
	}

	//
	// METHODS -- stdPuzz
	//

	public String puzzType() {
		return "Jallara";
	}

	public String puzzAbout() {
		return "Jallara Version 1.0"; // SOLVE-ALL
	}

	public String puzzConcept() {
		return null;
	}

	public String puzzCopyRight() {
		return null;
	}

	public boolean wantNEWS() {
		return false;
	}

	public boolean animated() {
		return false;
	}

	public boolean resizeOK() {
		return true;
	}

	public String title() {
		return titleStr;
	}

	public Canvas getCanvas() {
		return this;
	}

	public void returnFocus() {
		requestFocus();
	}

	public void abort() {
	}

	public Dimension prefSize() {
		return new Dimension(300, 400); // width height
	}

	// setSeq: solve-by-seq not supported
	//

	public boolean setSeq(String seq) {
		return false;
	}

	public String getSeq() {
		return null;
	}

	public Panel getRules() {

		Panel rulesPanel = new Panel();

		TextArea taIns = new TextArea("", 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		taIns.append("TBD");
		rulesPanel.add(taIns);
		return rulesPanel;
	}

	public void reinit() {
		// Discards design edits and saved layouts, going back to the constructor's puzzle before
		// rebuilding through restart.
		encStr = oEncStr;
		dEncStr = oEncStr;
		titleStr = oTitleStr;
		restart();
	}

	public void restart() {
		// Clears the win latch so checkForWin can report again.
		haveWon = false;
		// In design mode the reload starts from dEncStr, the layout saved on entering design mode,
		// and a fresh temporary worm is added again afterwards.
		nest.flush();
		if (gridMode == DESIGN)
			encStr = dEncStr;
		loadPuzz();
		if (gridMode == DESIGN)
			addTmpWorm();
		repaint();
	}

	//
	// METHODS: mouse, key
	//

	// -------------------------------------------------

	Point getGridRef(int mx, int my) {
		// No cell is returned while nothing is picked up, so drags before a pick-up are ignored.
		// Example: with ex 10 and sqsz 20, mx 55 gives xx 45 and column 2.
		if (nest.curEnd == null) {
			return null;
		}
		int xx = mx - ex;
		int yy = my - ey;
		if (xx < 0 || yy < 0)
			return null;
		if (xx >= sqsz * cols)
			return null;
		if (yy >= sqsz * rows)
			return null;
		int sqx = xx / sqsz;
		int sqy = yy / sqsz;

		return new Point(sqx, sqy);
	}

	/**
	 * Returns the direction code from validate for moving the current end one cell to p, or -1
	 * when p is off the grid, blocked, in another worm's section outside design mode, not
	 * adjacent, or already occupied.
	 */
	int basicChecks(Point p) {
		
		worm cw = nest.curWorm;
		Point ce = nest.curEnd;
		if (ce == null) {
			return -1;
		}
		if (ce.equals(p)) {
			return -1;
		}
		// bounds check OK?
		if (p.x < 0 || p.y < 0)
			return -1;
		if (p.x >= cols || p.y >= rows)
			return -1;

		// ALWAYS: block into a blocked section
		if (puzz[p.y][p.x] == 15) {
			return -1;
		}
		
		// denied if out-of-section 
		if (gridMode != DESIGN && puzz[p.y][p.x] >= 0
				&& cw.index != puzz[p.y][p.x]) {
			// A section cell of colour c admits only the worm whose index is c; free cells hold
			// -1, fail the >= 0 test and admit any worm.
			return -1;
		}

		// delta check OK?
		int dir = cw.validate(ce, p);
		if (dir < 0) {
			return -1;
		}

		// self-intersection check (cancel drag ok in design mode)
		worm w = nest.contains(p);
		// In design mode the edit worm may move onto its own cells, which tryDragTo turns into a
		// shrink; any other occupied cell is refused.
		if (w != null) {
			
			if (gridMode != DESIGN) {
				return -1;
			}
			// push-back is ok
			if (w != nest.editWorm) {
				return -1;
			}
		}
		return dir;
	}

	public void mouseDrag(int mx, int my) {
		Point gp = getGridRef(mx, my);
		if (gp == null)
			return; // if outside grid or no current end
		tryDragTo(gp);
	}
	
	
	public boolean tryDragTo(Point p) {
		
		// Returns true only when a move was applied; the solver relies on false meaning the nest
		// was left unchanged.
		worm cw = nest.curWorm;
		worm editWorm = nest.editWorm;
		Point ce = nest.curEnd;
		
		if ((ce == null) || (cw == null)) {
			return false;
		}
		
		int dir = basicChecks(p);
	
		if (dir < 0) {
			return false;
		}
		
		// dragging a worm other than the edit worm drops the edit selection
		//
		if (gridMode == DESIGN && cw != editWorm) {
			editWorm = null;
			nest.editWorm = null;
		}
		
		// Edit branch: the selected worm changes length instead of moving, growing toward p or
		// shrinking at the picked-up end.
		if (gridMode == DESIGN && editWorm != null) {

			// dragging modifies an editable worm
			//
			if (gridMode == DESIGN && editWorm != null) {

				// grow towards p, or shrink if p is already part of the worm
				if (cw.isHead(ce)) {
					// Any p already on the worm shrinks it by one unit at this end, whichever of
					// its cells p is.
					if (cw.contains(p)) {
						cw.removeHead();
					} else {
						cw.extendHead(p);
					}
					// curEnd must be repointed because extendHead puts a new Point at body[0] and
					// removeHead shifts the Points, so the old end Point no longer sits at the
					// head.
					nest.setEnd(cw.getHead());
				} 
				else {
					if (cw.contains(p)) {
						cw.removeTail();
					}
					else {
						cw.extendTail(p);
					}
					nest.setEnd(cw.getTail());
				}
				repaint(); // auto-updates
			}
		} 
		else { // plain drag
			// Because curEnd is the dragged end's own Point and drag moves Points in place, no
			// setEnd is needed here, unlike the edit branch.
			nest.drag(p, dir);
			// temp to active
			if (gridMode == DESIGN && cw.equals(nest.tmpW)) {
				// Once every unit of the temporary worm has left the two staging rows it stays in
				// the nest as an ordinary worm, and addTmpWorm puts a new temporary worm into the
				// staging rows.
				if (nest.tmpW.onMainGrid()) {
					addTmpWorm();
				}
			}
			repaint(); // auto-updates
			
			// after a successful drag in play mode, check for the win
			//
			if (gridMode == PLAY) {
				checkForWin();
			}
		}
		return true;
	}

	public void mouseClick(boolean released, int mx, int my) {
		// Same pixel-to-cell mapping as getGridRef but without requiring a picked-up end, since a
		// press is what picks one up.
		int xx = mx - ex;
		int yy = my - ey;

		if (xx < 0 || yy < 0)
			return;
		if (xx >= sqsz * cols)
			return;
		if (yy >= sqsz * rows)
			return;
		int sqx = xx / sqsz;
		int sqy = yy / sqsz;
		Point gp = new Point(sqx, sqy);

		if (released) {
			// not used
			repaint();
			return;
		}
		
		pickUpWormEnd(released, gp);
	}

	/**
	 * Outside design mode a press on a head or tail focuses that end for dragging, and a press
	 * anywhere else clears the focus. In design mode pickUp still runs first, then the press feeds
	 * the edit selection or toggles a blocked cell.
	 */
	public void pickUpWormEnd(boolean released, Point gp)  {

		// single-click: (if inEdit: drill down for edit elements)
		worm w = nest.pickUp(gp);

		if (gridMode != DESIGN) {
			if (w == null) {
				nest.deFocus();
			}
			return;
		}

		// DESIGN mode from here on
		//
		w = nest.contains(gp);
		// Any cell of a worm counts as an edit click, but the worm selected is curWorm, which
		// pickUp sets only when the press is on a head or tail.
		if (w != null) { // click on edit worm makes it editable
			nest.registerEditClick(gp);
		} else {
			if (w == null) {
				// no worm so toggle blocked grid pos
				if (puzz[gp.y][gp.x] == -1) {
					// Only free and blocked cells toggle; section cells keep their colour.
					puzz[gp.y][gp.x] = 15;
				} else if (puzz[gp.y][gp.x] == 15) {
					puzz[gp.y][gp.x] = -1;
				}
				repaint();
			}
		}
		repaint();
	}

	public void navigate(int code) {
	}

	public boolean checkForWin() {
		if (gridMode != PLAY) {
		    return false;
		}
		if (haveWon) {
			return true;
		}

		// The exit is the bottom-right cell and any worm unit there wins; once haveWon is set the
		// early return skips the popup, so it shows only once until restart.
		Point exitPoint = new Point(cols - 1, rows - 1);
		worm exitWorm = nest.contains(exitPoint);

		if (exitWorm != null) {
			haveWon = true;
		}
		if (!haveWon) {
			return false;
		}

		popMsg("Wriggle", "Solved!");
		return true;
	}

	//
	// design-mode keys: 'd' deletes the edit worm, 'b' sends it to the back
	//

	public boolean keyPress(char c) {

		if (gridMode != DESIGN) {
			return false;
		}

		worm editWorm = nest.editWorm;

		if (editWorm == null) {
			return false;
		}

		// removeWorm renumbers the remaining worms, so the colours and labels of the later ones
		// shift down by one.
		if (c == 'd') {
			nest.removeWorm(editWorm);
		}

		// Relies on each worm's index matching its position in the nest, which loadPuzz, rebase
		// and reloadX keep.
		if (c == 'b' && editWorm.index != 0) {
			// send to back, switch places with first member
			//
			for (int i = 0; i < nest.size(); i++) {

				worm w2 = (worm) (nest.elementAt(i));
				if (w2.index == 0) {

					// first switch index numbers
					//
					int oldIndex = editWorm.index;
					editWorm.index = 0;
					w2.index = oldIndex;

					// get destination pos order right
					//
					nest.removeElementAt(oldIndex);
					// The higher slot, oldIndex, is removed first so slot 0 is still in place; for
					// oldIndex 3 this removes slots 3 and 0, then inserts the edit worm at 0 and
					// the old first worm back at 3.
					nest.removeElementAt(0);
					nest.insertElementAt(editWorm, 0);
					nest.insertElementAt(w2, oldIndex);
					break; // of inner loop
				}
			}
		}
		
		repaint();
		return true;
	}

	//
	// Solve-All : tree building
	//

	// try one step of the worm end ce by (h, v) from state s
	//
	private int tryStep(stateGroup sg, worm w, Point ce, state s, int h, int v) {

		// Returns 1 when the move gave a new layout or a new active end and was explored further,
		// else 0. Every path that moved the worms reloads the parent state s before returning, so
		// the caller's nest is as before. The reload leaves curEnd unset, so the end is picked up
		// again here first.
		pickUpWormEnd(false, ce); // sets nest.curEnd if OK
		if (nest.curEnd == null || !nest.curEnd.equals(ce)) {
			System.out.println("ERR:01");
			return 0;
		}

		// choose square to move to
		Point tp = new Point(ce.x + h, ce.y + v);

		// A refused move leaves the nest as it was, so nothing needs reloading.
		if (!tryDragTo(tp)) {
			return 0;
		}

		// SUCCESSFUL NEW LIVE GRID STATE
		state ns = new state(nest, sg.depth, null);
		
		// The new state takes the group's depth: further inches of the same end stay within one
		// wriggle, so they share the depth of the first inch.
		String nsKey = ns.getKey();

		// recordSolve keeps the shortest solution string met in this group.
		if (ns.newSolve()) { // state is solved
			sg.recordSolve(ns); // but we keep on tree-building for now
		}

		// continue... NEW STATE IS NOT KNOWN?
		state old = (state) (solnMap.get(nsKey));
		
		// Unseen layout: it joins this depth's group, which the next recursion level expands, and
		// is keyed so later arrivals find it.
		if (old == null) {
			if (sg.depth < 2) {
				System.out.println("ADD: " + nest.getMoves());
			}
			sg.add(ns);
			solnMap.put(nsKey, ns);
		}
		else {
			// known from an earlier depth: drop
			if (old.level < sg.depth) {
				// The layout was first reached at a lower depth, that is in fewer wriggles, so
				// this path is dropped with its moves; logging runs only at depths 0 and 1.
				if (sg.depth < 2) {
					System.out.println("DROP: " + nest.getMoves()
							+ " [" + old.getBestMoves() + "]");
				}
				s.reloadX(ce);
				return 0;
			}
			
			// KNOWN STATE, GOOD MOVES? 
			
			activeEnd oae = old.findAE(tp);
			// This layout is already known with this end active. At most its recorded moves
			// change, only when each worm lies as stored, and it is not expanded again.
			if (oae != null) { // KNOWN STATE & AE 
				String oMovesStr = oae.mSeq;
				// stateEnc can differ while the key matches, since the key gives worms of equal
				// length the same id and so cannot tell them apart when they swap places.
				boolean u = ns.stateEnc.equals(old.stateEnc) && old.updateAE(oae, nest);
				if (sg.depth < 2) {
					if (u) {
						System.out.println("UPDATE (OLD-AE): " + nest.getMoves()
								+ " [" + oMovesStr + "]");
					}
					else {
						System.out.println("DROP: " + nest.getMoves()
								+ " [" + oMovesStr + "]");
					}
				}
				s.reloadX(ce);
				return 0;
			}
			
			// AE not on the list for old
			old.addAE(nest);

			// Same layout but a different end active: it is recorded on the old state and
			// expanded, because continuing this end from here has not been tried.
			if (sg.depth < 2) {
				System.out.println("EXTEND (NEW-AE): " + nest.getMoves());
			}
		}
		
		// new state or new active end: keep wriggling the same end
		//
		testAllWriggles(w, tp, sg, ns);

		// restore the nest of the parent state
		s.reloadX(ce);

		return 1;
	}

	//

	private int testAllWriggles(worm w, Point ce, stateGroup sg, state s) {
		// Tries one inch of end ce in each direction from state s; each tryStep recurses back
		// here, so one call explores every continuation of the same wriggle. Returns how many of
		// the four steps were new.
		int newCount = 0;

		newCount += tryStep(sg, w, ce, s, +1, 0);
		newCount += tryStep(sg, w, ce, s, -1, 0);
		newCount += tryStep(sg, w, ce, s, 0, +1);
		newCount += tryStep(sg, w, ce, s, 0, -1);

		return newCount;
	}

	/**
	 * Builds the group for depth from every state in seedStates by one wriggle of any worm end,
	 * then recurses on it until a group is empty, holds a solution or the state limit is passed.
	 * Returns true when some depth holds a solution.
	 */
	private boolean goSolveRecurse(stateGroup seedStates, int depth) {
		int i, j;

		String msg;
		state s;
		worm w;
		
		System.out.println("RECURSE: depth:" + depth + " states:" + tree.getInfo());

		// new group #depth
		stateGroup sg = new stateGroup(depth);

		// do a complete pass over the last state group
		//
		for (i = 0; i < seedStates.size(); i++) {
			s = (state) (seedStates.elementAt(i));
			// reloadX(null) rebuilds the nest with the moves of the state's best active end, or
			// with none for the root.
			s.reloadX(null);
			
			for (j = 0; j < nest.size(); j++) {
				w = (worm) nest.elementAt(j);
				
				// Ends are copied first because each trial rebuilds the nest, after which w's own
				// Points belong to a discarded nest.
				Point headEnd = new Point(w.getHead());
				Point tailEnd = new Point(w.getTail());
				
				// DON'T add if any AE at state exists here
				
				if (s.findAE(headEnd) == null) {
					// An end already active in s was moved further while s was built, so moving it
					// again would not start a new wriggle.
					testAllWriggles(w, headEnd, sg, s);
				}
				
				if (s.findAE(tailEnd) == null) {
					testAllWriggles(w, tailEnd, sg, s);
				}
			}
		}

		msg = tree.getInfo();

		// END CONDITIONS: failed (solved is a result)
		//
		if (sg.isEmpty()) {
			// no more moves
			System.out.println("No solution! Depth:" + depth + " states:" + msg);
			return false;
		}

		// A group is stored only when non-empty, so the tree holds one group per depth reached.
		tree.add(sg);
		
		if (sg.isSolved()) {
			System.out.println("Solved! Depth:" + depth + " states:" + msg);
			return true;
		}

		// state limit
		if (tree.totalStates > 40000) {
			// totalStates is the count made by the getInfo call above, over the groups after the
			// root.
			System.out.println("Give-up! Depth:" + depth + " states:" + msg);
			solvedMsg = "Gave-up at 40000 states (depth " + depth + ")"; 
			return false;
		}

		return goSolveRecurse(sg, depth + 1);
	}

	/**
	 * Sets up a root group of one depth-0 state with no active end, then searches from depth 1.
	 * setSolveIds must run before the first state is built, since markup writes each worm's
	 * solveId into the grid key. An exception ends the search with its message kept; the result is
	 * true when recordSolve stored a group in solvedSG.
	 */
	private boolean goSolve() {

		gridMode = SOLVE;

		nest.setSolveIds();

		// known states by key
		solnMap = new HashMap();

		// FIRST STATE IN FIRST SG
		
		pickUpWormEnd(false, nest.getBlueHead());
		state ns = new state(nest, 0, null);

		stateGroup sg = new stateGroup(0);
		sg.add(ns);
		
		// create & add root
		tree = new stateTree();
		tree.add(sg);
		
		String nsKey = ns.getKey();
		solnMap.put(nsKey, ns);

		try {

			// go solver
			goSolveRecurse(sg, 1);

		} catch (Exception e) {
			solvedMsg = "EXCEPTION: "+e.getMessage();
		}

		// Drops the solver tables; the nest still holds the last reloaded layout, which
		// getSolnInfo replaces by restarting.
		solnMap = null;
		tree = null;
		
		System.gc();
		
		// if a solved state was recorded, solvedSG points to it
		return (solvedSG != null);
	}

	//
	// Solve-all: display user
	//

	public Panel getSolnInfo() {

		// SOLVE
		String movesStr = nest.getMoves(); // save since will be juggled around
		// playMode tidies the nest and saves the current layout into encStr, so restart reloads
		// the position as it stands and the solver starts there; the move record is read first
		// because flush clears it.
		playMode();
		gridMode = SOLVE;

		restart(); // reset state
		String encTx = encodePuzz(true);

		solvedSG = null;
		solvedMsg = null;

		goSolve();

		StringBuffer solnTx = new StringBuffer("");
		solnTx.append("Puzz: " + encTx);

		if (solvedSG == null) {
			solnTx.append("\nSolution: NONE! ");
			if (solvedMsg != null) {
				solnTx.append(" [ "+solvedMsg + " ]");
			}
		} 
		else {
			solnTx.append("\nSolution: " + solvedSG.getSoln());
		}

		if (movesStr.length() > 0) {
			solnTx.append("\nMoves (saved): " + movesStr);
		}

		Panel solnPanel = new Panel();
		solnPanel.add(new TextArea(solnTx.toString(), 4, 80));
		// The search leaves a rebuilt nest behind; restarting reloads the saved layout with an
		// empty move record.
		restart();

		gridMode = PLAY;
		return solnPanel;
	}

	public int solnCount() {
		return 0;
	}

	public void setSoln(String seq) {
	}

	//
	// Design mode
	//

	public void playMode() {
		gridMode = PLAY;
		tidyUpAndSaveState();
		nest.flush();
		setBackground(Color.white);

		// add dimension info!
		titleStr = "Hand-edit (" + cols + "x" + (rows - 2) + ")";

		repaint();
	}

	public void designMode() {
		gridMode = DESIGN;
		tidyUpAndSaveState();
		nest.flush();

		dEncStr = encStr; // edit: set design puzz
		setBackground(Color.lightGray);
		// add dimension info!
		titleStr = "Edit-me (" + cols + "x" + (rows - 2) + ")";
		// Design mode always offers a temporary worm in the staging rows for adding new worms.
		addTmpWorm();	
		repaint();
	}

	private void tidyUpAndSaveState() {
		// remove single units and off-grid worms
		//
		nest.tidy();
		// encodePuzz(true) includes blocked and section cells, so a later loadPuzz restores them
		// as well.
		encStr = encodePuzz(true);
	}

	//
	// METHODS: the rest
	//

	// represents number 0-15 in hex lower case
	String hexChar(int n) {
		return Integer.toHexString(n).toLowerCase();
	}

	/**
	 * Builds the text loadPuzz reads: column and row counts as hex digits, each worm as getEnc
	 * gives it, then '#' with x and y for each blocked cell and '^' with x, y and the colour as a
	 * decimal number for each section cell. Example: a 3 by 3 grid with one worm at (1,1),(2,1)
	 * and cell (0,0) blocked gives 3311EX#00.
	 */
	private String encodePuzz(boolean withProhibited) {
		int i, j;

		StringBuffer enc = new StringBuffer(""
				+ hexChar(cols)
				+ hexChar(rows));

		enc.append(nest.strEncode());

		if (!withProhibited) {
			return enc.toString();
		}

		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				if (puzz[j][i] == 15) {
					enc.append("#" + hexChar(i) + hexChar(j));
				} else if (puzz[j][i] >= 0) {
					enc.append("^" + hexChar(i) + hexChar(j) + puzz[j][i]);
				}
			}
		}
		return enc.toString();
	}

	/**
	 * Maps 0-9 and lowercase a-f to 0-15 and any other character to -1, which is how loadPuzz
	 * tells coordinates apart from the uppercase letters N, E, S, W and X.
	 */
	private int getNum(char c) {
		int n = Character.digit(c, 10);

		if (n >= 0) {
			return n;
		}

		if (c == 'a') {
			return 10;
		}
		if (c == 'b') {
			return 11;
		}
		if (c == 'c') {
			return 12;
		}
		if (c == 'd') {
			return 13;
		}
		if (c == 'e') {
			return 14;
		}
		if (c == 'f') {
			return 15;
		}
		return -1;
	}

	/**
	 * Parses encStr in two passes: the first checks that digits come in pairs and that start pairs
	 * plus 'X' terminators make an even count, the second fills puzz and builds the worms. Returns
	 * false when the text is null, a dimension is outside 2 to 16, or a check fails.
	 */
	private boolean loadPuzz() {

		if (encStr == null) {
			return false;
		}

		char colC, rowC;
		int wormCount = 0;
		int i, j;
		int xx = 0, yy = 0;
		worm w = null;
		boolean legacyStuff = false;

		colC = encStr.charAt(0);
		rowC = encStr.charAt(1);

		cols = getNum(colC);
		rows = getNum(rowC);

		maxLen = 0;

		if (rows > 16 || cols > 16) {
			return false;
		}

		if (rows < 2 || cols < 2) {
			return false;
		}

		puzz = new int[rows][cols];
		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				puzz[j][i] = -1;
			}
		}

		// first pass: count worm starts and terminators

		int units = 0, spaces = 0;
		for (i = 2; i < encStr.length(); i++) {
			char cc, nn;
			int num, nextNum;

			cc = encStr.charAt(i);
			nn = (i + 1 < encStr.length()) ? encStr.charAt(i + 1) : ' ';
			num = getNum(cc);
			nextNum = getNum(nn);

			if (cc == 'B' && cols < 10) {
				// On grids narrower than 10 columns an uppercase B switches on the older format,
				// where B marks a blocked cell and b a section cell.
				legacyStuff = true;
			}

			// Worms come before all cell markers, so the count stops at the first one.
			if (cc == '#' || (cc == 'B' && legacyStuff) || cc == '^' || (cc == 'b' && legacyStuff)) {
				break;
			}

			// An X closes a worm and counts as one unit; a start pair counts as another, so each
			// complete worm adds two.
			if (cc == 'X') { // worm terminator
				units++;
				if (spaces > maxLen) {
					maxLen = spaces;
				}
				spaces = 0;
				continue;
			}

			if (num >= 0) {
				// A digit must be followed by a second digit; a lone one rejects the text.
				if (nextNum < 0) {
					return false;
				}
				units++;
				// Skips the y digit of the pair.
				i++;
				if (spaces > maxLen) {
					maxLen = spaces;
				}
				spaces = 0;
				continue;
			}

			spaces++;
		}

		maxLen += 1;
		// Worm bodies are sized from maxLen, so a worm can hold 32 units, or one per grid cell if
		// that is more.
		maxLen = Math.max(32, rows * cols);

		if ((units & 0x1) != 0) {
			return false; // parity check
		}

		w = null;
		
		// The nest is replaced only now, after every check has passed.
		nest = new wormNest();
		
		for (i = 2; i < encStr.length(); i++) {
			char cc = encStr.charAt(i);
			int num = getNum(cc);
			if (cc == 'X') {
				// separator: end of worm. Add to list
				nest.addElement(w);
				w = null;
			} 
			else if (cc == '#' || cc == 'B' && legacyStuff) {
				// blocked cell
				xx = getNum(encStr.charAt(i + 1));
				yy = getNum(encStr.charAt(i + 2));
				puzz[yy][xx] = 15;
				i += 2;
			} 
			else if (cc == '^' || cc == 'b' && legacyStuff) {
				// coloured section cell
				xx = getNum(encStr.charAt(i + 1));
				yy = getNum(encStr.charAt(i + 2));
				// The section colour is a single hex digit here; outside design mode it is the
				// only worm index allowed into that cell.
				int col = getNum(encStr.charAt(i + 3));
				puzz[yy][xx] = col;
				i += 3;
			} 
			else if (num >= 0) {
				// start coordinate of a worm
				//
				xx = num;
				yy = getNum(encStr.charAt(i + 1));
				// A pair starts a worm only when none is open; inside an open worm it just moves
				// the position the next letter steps from, without adding a unit.
				if (w == null) {
					w = new worm(wormCount++, xx, yy);
				}
				i++;
			} 
			else { // cell
				// Move letters before any start pair are ignored.
				if (w == null) {
					continue;
				}
				
				// Each letter steps from the previous unit, with y growing downward. Example: from
				// start 11, the letters ES add (2,1) then (2,2).
				switch (cc) {
				case 'W':
					xx--;
					w.addUnit(xx, yy);
					break;
				case 'E':
					xx++;
					w.addUnit(xx, yy);
					break;
				case 'S':
					yy++;
					w.addUnit(xx, yy);
					break;
				case 'N':
					yy--;
					w.addUnit(xx, yy);
					break;
				default:
					break;
				}
			}
		}
		// A final worm without an X is still kept.
		if (w != null) {
			nest.addElement(w);
			w = null;
			wormCount++;
		}

		return true;

	}

	//
	// add segments with this constant method
	//

	void addSeg(Point pp, worm w, byte seg) {

		// Moves pp itself one cell in direction seg and adds a copy as the next unit, so
		// successive calls walk along the worm; XN lowers y by one, matching getByteEnc.
		if (seg == XN) {
			pp.y--;
			w.addUnit(pp);
		} 
		else if (seg == XS) {
			pp.y++;
			w.addUnit(pp);
		} 
		else if (seg == XE) {
			pp.x++;
			w.addUnit(pp);
		} 
		else if (seg == XW) {
			pp.x--;
			w.addUnit(pp);
		}
	}

	private void addTmpWorm() {
		
		// A two-unit worm in the bottom row at columns 0 and 1, inside the staging rows that
		// onMainGrid excludes; its index is the next free position, so it takes the next colour.
		nest.tmpW = new worm(nest.size(), 0, rows - 1);
		nest.tmpW.addUnit(1, rows - 1);
		nest.addElement(nest.tmpW);
	}

	private void popMsg(String title, String msg) {
		Container c;
		// Walks up the container chain to the enclosing Frame that owns the dialog; without one no
		// message is shown.
		for (c = getParent(); c != null && !(c instanceof Frame); c = c
				.getParent()) {
		}
		if (c == null) {
		    return;
		}
		
		Panel msgPanel = new Panel();
		msgPanel.add(new Label(msg));
		new popUpMessage((Frame) c, title, msgPanel);
	}

	//
	// other methods
	//

	public void calcSqSz() {
		int hSize, vSize;
		// One extra square in each dimension is left as margin and the smaller fit wins, so
		// squares stay square. Example: a 300 by 400 canvas with 4 columns and 6 rows gives 60 and
		// 57, so sqsz is 57, ex 36 and ey 29.
		hSize = curDim.width / (cols + 1);
		vSize = curDim.height / (rows + 1);
		if (hSize < vSize) {
			sqsz = hSize;
		} 
		else {
			sqsz = vSize;
		}
		ex = (curDim.width - sqsz * cols) / 2;
		ey = (curDim.height - sqsz * rows) / 2;
	}

	/**
	 * Draws and fills an oval in the cell-relative box at (x, y), shrunk by shrinkFactor on every
	 * side and offset by ex and ey; with withBlackBoundary a black outline goes over it and col is
	 * set again for the caller. A null col keeps the current colour.
	 */
	public void myDrawOval(Graphics g, Color col, int shrinkFactor, int x,
			int y, int width, int height, boolean withBlackBoundary) {
		if(col!=null)
			g.setColor(col);
		g.drawOval(ex+x+shrinkFactor, ey+y+shrinkFactor,
				width - 2 * shrinkFactor, height - 2 * shrinkFactor);
		g.fillOval(ex+x+shrinkFactor, ey+y+shrinkFactor,
				width - 2 * shrinkFactor, height - 2 * shrinkFactor);

		if(!withBlackBoundary) {
		    return;
		}
		
		g.setColor(Color.black);
		g.drawOval(ex+x+shrinkFactor, ey+y+shrinkFactor,
				width - 2 * shrinkFactor, height - 2 * shrinkFactor);
		if(col!=null)
			g.setColor(col);
	}

	/**
	 * Same as myDrawOval for a rectangle without the outline; update passes null after setting the
	 * colour itself.
	 */
	public void myDrawRect(Graphics g, Color col, int shrink, int x, int y,
			int width, int height) {
		if (col != null ) {
			g.setColor(col);
		}
		g.drawRect(ex + x + shrink, ey + y + shrink, width - 2 * shrink, height - 2 * shrink);
		g.fillRect(ex + x + shrink, ey + y + shrink, width - 2 * shrink, height - 2 * shrink);
	}

	//
	// standard graphics functions
	//

	public void update(Graphics canvasGraphics) {
		
		int i, j;
		Dimension newDim = getSize();
		// Layout and the off-screen image are rebuilt only when the canvas size changes.
		if (curDim == null || !curDim.equals(newDim)) {
			curDim = newDim;
			calcSqSz(); // reset sqsz
			offScrImg = null;
		}
		// A zero square size, as on a canvas too small for one pixel per square plus margin, draws
		// nothing.
		if (sqsz == 0) {
			return;
		}
		if (offScrImg == null) {
			offScrImg = createImage(curDim.width, curDim.height);
		}

		Graphics g = offScrImg.getGraphics();

		g.setColor(getBackground());
		g.fillRect(0, 0, curDim.width, curDim.height);

		

		// Section cells are filled inset by a third of a square on each side, blocked cells fully.
		int inset = sqsz / 3;

		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				if (puzz[j][i] == 15) {
					g.setColor(Color.darkGray);
					myDrawRect(g, null, 0, sqsz * i, sqsz * j, sqsz, sqsz);
				} 
				else if (puzz[j][i] >= 0) {
					g.setColor(halfCols[puzz[j][i] % halfCols.length]);
					myDrawRect(g, null, inset, sqsz * i, sqsz * j, sqsz, sqsz);
				}
			}
		}

		// Play mode shows wriggles with inches in brackets at the grid's bottom-left, for example
		// 2[3].
		if (gridMode == PLAY) {
			// ctr+moves
			g.setColor(Color.black);
			g.drawString(
					nest.moveBuff.wriggleCount
							+ "["+ nest.moveBuff.inchCount + "]", ex + 4, ey+(sqsz*rows)-4);
		}

		g.setColor(Color.black);
		for (i = 0; i <= rows; i++) {
			g.drawLine(ex, ey + sqsz * i, ex + sqsz * cols, ey + sqsz * i);
		}
		for (i = 0; i <= cols; i++) {
			g.drawLine(ex + sqsz * i, ey, ex + sqsz * i, ey + sqsz * rows);
		}
		
		worm w;
		// Worms are drawn in nest order, so later worms paint over earlier ones where their ovals
		// overlap.
		for (j = 0; j < nest.size(); j++) {
			w = (worm) (nest.elementAt(j));
			w.drawWorm(g);
		}

		canvasGraphics.drawImage(offScrImg, 0, 0, this);
		g.dispose();
	}

	public void paint(Graphics g) {
		// update repaints the whole canvas from the off-screen image, so no separate clearing step
		// is needed.
		update(g);
	}

	//

	//
	// =======================================================
	// class worm
	// =======================================================
	//

	class worm {

		/**
		 * Units run from the head at body[0] to the tail at body[bLen-1]; the array is sized
		 * maxLen when built and bLen counts the slots in use.
		 */
		public Point body[] = null;
		public Point bodyOld[] = null;

		Color wColor; // default on drawWorm
		int bLen = 0;
		/**
		 * index is the worm's position in the nest and picks its colour and label; solveId is the
		 * key id set by setSolveIds.
		 */
		public int index;
		public int solveId;

		worm(int j, int x, int y) {
			// A new worm is a single unit at (x, y); callers add the rest with addUnit.
			index = j;
			body = new Point[maxLen];
			wColor = wormCols[j];

			bLen = 0;
			addUnit(x, y);
		}

		String hexChar(int n) {
			return Integer.toHexString(n).toLowerCase();
		}

		/**
		 * Head coordinates as two hex digits, then one letter per step to the next unit and a
		 * closing X. Example: units (1,1),(2,1),(2,2) give 11ESX.
		 */
		String getEnc() {

			StringBuffer enc = new StringBuffer("" + hexChar(body[0].x)
					+ hexChar(body[0].y));

			int xl, yl, i;

			for (i = 1; i < bLen; i++) {
				xl = body[i - 1].x;
				yl = body[i - 1].y;

				if (body[i].x == xl - 1) {
					enc.append("W");
				} else if (body[i].x == xl + 1) {
					enc.append("E");
				} else if (body[i].y == yl - 1) {
					enc.append("N");
				} else if (body[i].y == yl + 1) {
					enc.append("S");
				}
			}
			// add terminator
			enc.append("X");
			return enc.toString();
		}

		/**
		 * Packs the worm into bytes: head x in the high nibble and y in the low one, which the
		 * 16-cell grid limit keeps in range, then the unit count, then one two-bit code per step,
		 * four per byte. Example: 5 units give 4 steps in one byte, so 3 bytes; 6 units need 4. A
		 * step north leaves ncode at 0, which is XN.
		 */
		byte[] getByteEnc() {
			int i;

			byte data[] = new byte[3 + (bLen - 2) / 4];
			data[0] = (byte) ((body[0].x << 4) + (body[0].y));
			data[1] = (byte) (bLen);

			for (i = 0; i < bLen - 1; i++) {
				int xl = body[i].x, yl = body[i].y;
				int ncode = 0;

				if (body[i + 1].x == xl - 1) {
					ncode = XW;
				} else if (body[i + 1].x == xl + 1) {
					ncode = XE;
				} else if (body[i + 1].y == yl + 1) {
					ncode = XS;
				}

				// Step i goes into byte 2 + i/4 at slot i%4, slot 0 in the highest bits: step 5
				// lands in byte 3, bits 5 and 4.
				int ii = 2 + i / 4;
				int mm = i % 4;
				if (mm == 0) {
					data[ii] |= (ncode << 6);
				}
				if (mm == 1) {
					data[ii] |= (ncode << 4);
				}
				if (mm == 2) {
					data[ii] |= (ncode << 2);
				}
				if (mm == 3) {
					data[ii] |= ncode;
				}
			}
			return data;
		}

		void addUnit(int x, int y) {
		    body[bLen++] = new Point(x, y);
		}

		/**
		 * Both addUnit forms store a new Point, so later changes to p do not move the worm; addSeg
		 * relies on this as it keeps moving pp.
		 */
		void addUnit(Point p) {
		    body[bLen++] = new Point(p);
		}

		void extendTail(Point p) {
			body[bLen++] = new Point(p);
		}

		void removeTail() {
		    bLen--;
		}

		/**
		 * Shifts every unit one slot toward the tail and puts a copy of p at body[0], so the head
		 * becomes a new Point object.
		 */
		void extendHead(Point p) { // ADD
			for (int i = bLen; i > 0; i--) {
				body[i] = body[i - 1];
			}
			body[0] = new Point(p);
			bLen++;
		}

		void removeHead() { // DELETE
			for (int i = 1; i < bLen; i++) {
				body[i - 1] = body[i];
			}
			bLen--;
		}

		/**
		 * Copies coordinates into the existing Point rather than replacing it, so references held
		 * to body Points, such as curEnd, follow the move.
		 */
		void repos(Point pFrom, Point pTo) {
			pTo.x = pFrom.x;
			pTo.y = pFrom.y;
		}

		// drag without growth
		void drag(Point ce, Point newEnd) {
			// Each unit takes its neighbour's place toward the moved end, walking from the far end
			// so no position is overwritten before it is copied; length is unchanged. Example:
			// dragging the head of (1,1),(2,1),(2,2) to (0,1) gives (0,1),(1,1),(2,1).
			int i;
			if (isHead(ce)) { // drag head
				for (i = bLen - 1; i > 0; i--) {
					repos(body[i - 1], body[i]);
				}
				repos(newEnd, body[0]);
			} else if (isTail(ce)) { // drag tail
				for (i = 0; i < bLen - 1; i++) {
					repos(body[i + 1], body[i]);
				}
				repos(newEnd, body[bLen - 1]);
			}
		}

		boolean isHead(Point ce) {
			return (body[0].equals(ce));
		}

		boolean isTail(Point ce) {
			return (body[bLen - 1].equals(ce));
		}

		/**
		 * Head ends are labelled like "B:", tails like "BT:"; a middle unit gets null.
		 */
		String getLabel(Point ce) {
			if (body[0].equals(ce)) {
				return wormKey[index] + ":";
			}
			if (body[bLen - 1].equals(ce)) {
				return wormKey[index] + "T:";
			}
			return null;
		}

		Point getHead() {
			return body[0];
		}

		Point getTail() {
			return body[bLen - 1];
		}

		Point getEnd(Point ce) {
			if (body[0].equals(ce)) {
				return body[0];
			}
			if (body[bLen - 1].equals(ce)) {
				return body[bLen - 1];
			}
			return null;
		}

		Point getOtherEnd(Point ce) {
			if (body[0].equals(ce)) {
				return body[bLen - 1];
			}
			if (body[bLen - 1].equals(ce)) {
				return body[0];
			}
			return null;
		}

		// check intended move positively invalid (or edge)
		int validate(Point ce, Point p) { // p = proposed
			// Returns UU, DD, LL or RR for a step of exactly one cell along one axis, else -1; y
			// grows downward, so UU is y minus one.
			int xDelta = p.x - ce.x;
			int yDelta = p.y - ce.y;

			if (xDelta == 0 && yDelta == -1) {
				return UU;
			}
			if (xDelta == 0 && yDelta == 1) {
				return DD;
			}
			if (yDelta == 0 && xDelta == -1) {
				return LL;
			}
			if (yDelta == 0 && xDelta == 1) {
				return RR;
			}
			return -1;
		}

		// false if any unit lies in the bottom two (staging) rows;
		// used in EDIT mode to commit a temporary worm
		//
		boolean onMainGrid() { 
			int i;
			for (i = 0; i < bLen; i++) {
				if (body[i].y >= rows - 2) {
					return false;
				}
			}
			return true;
		}

		void drawWorm(Graphics g) {

			int shrinkBig, shrinkSmall;
			int i, x, y, oX, oY, halfSq, quarterSq, shrinkEyePix;
			int eye1DX, eye1DY, eye2DX, eye2DY;

			// Bodies are shrunk by a tenth of a square per side, eye whites by four elevenths and
			// pupils by a sixth more than that.
			shrinkBig = sqsz / 10;
			shrinkSmall = sqsz / 10;
			shrinkEyePix = sqsz * 4 / 11;

			x = 0;
			y = 0;
			oX = 0;
			oY = 0; // prev?

			halfSq = (sqsz / 2);
			quarterSq = sqsz / 4;

			wColor = wormCols[index];

			// outline the edit worm
			boolean withBlackBoundary = false;
			if(this==nest.editWorm)
				withBlackBoundary = true;

			g.setColor(wColor);
			for (i = 0; i < bLen; i++) {
				x = body[i].x;
				y = body[i].y;
				
				// Each unit after the first also gets an oval half a square back toward the
				// previous unit, which fills the gap between neighbouring circles.
				if(i>0) {
					if(oX<x) { myDrawOval(g, wColor, shrinkBig, sqsz*x-halfSq, sqsz*y, sqsz, sqsz, withBlackBoundary); }
					if(oX>x){ myDrawOval(g, wColor, shrinkBig, sqsz*x+halfSq, sqsz*y, sqsz, sqsz, withBlackBoundary); }
					if(oY<y){ myDrawOval(g, wColor, shrinkBig, sqsz*x, sqsz*y-halfSq, sqsz, sqsz, withBlackBoundary); }
					if(oY>y){ myDrawOval(g, wColor, shrinkBig, sqsz*x, sqsz*y+halfSq, sqsz, sqsz, withBlackBoundary); }
				}

				myDrawOval(g, wColor, shrinkSmall, sqsz * x, sqsz * y, sqsz, sqsz, withBlackBoundary);

				// The eyes go on the side away from the second unit, so a worm of one unit has none.
				if (i == 0 && bLen > 1) {

					eye1DX = eye1DY = eye2DX = eye2DY = 0;
					int nX = body[i + 1].x;
					int nY = body[i + 1].y;
					// next unit to the west
					if (nX < x) {
						eye2DX = eye1DX = quarterSq;
						eye1DY = -quarterSq;
						eye2DY = -eye1DY;
					}
					// next unit to the east
					if (nX > x) {
						eye1DX = eye2DX = -quarterSq;
						eye1DY = -quarterSq;
						eye2DY = -eye1DY;
					}
					// next unit to the north
					if (nY < y) {
						eye1DX = -quarterSq;
						eye2DX = quarterSq;
						eye2DY = quarterSq;
						eye1DY = quarterSq;
					}
					// next unit to the south
					if (nY > y) {
						eye1DX = -quarterSq;
						eye2DX = quarterSq;
						eye1DY = eye2DY = -quarterSq;
					}

					// Whites first, then the smaller black pupils at the same offsets.
					myDrawOval(g, Color.white, shrinkEyePix, sqsz * x + eye1DX, sqsz * y + eye1DY, sqsz, sqsz, false);
					myDrawOval(g, Color.white, shrinkEyePix, sqsz * x + eye2DX, sqsz * y + eye2DY, sqsz, sqsz, false);
							
					myDrawOval(g, Color.black, shrinkEyePix+shrinkEyePix/6, sqsz * x + eye1DX, sqsz * y + eye1DY, sqsz, sqsz, false);
					myDrawOval(g, Color.black, shrinkEyePix+shrinkEyePix/6, sqsz * x + eye2DX, sqsz * y + eye2DY, sqsz, sqsz, false);
				}
				
				oX = x;
				oY = y;
			}
		}

		// -----------------------------------------------
		
		boolean contains(Point p) {
			for (int i = 0; i < bLen; i++) {
				if (body[i].equals(p)) {
					return true;
				}
			}
			return false;
		}

		// -----------------------------------------------
		// Solver
		// -----------------------------------------------

		void setSolveId(int j) {
		    solveId = j;
		}

		/**
		 * ORs this worm's solveId and each unit's shape code into the state grid cell under it; a
		 * unit's previous and next units decide its code.
		 */
		void markup(int stateNest[][]) {
			
			int i;
			Point body_iprev = null;
			Point body_i, body_inext;
			body_inext = null;
			
			for (i = 0; i < bLen; i++) {
				body_i = body[i];
				
				if (i != bLen - 1) {
					body_inext = body[i + 1];
				} else {
					body_inext = null;
				}

				// peek forward set code
				stateNest[body_i.y][body_i.x] |= (solveId | getShapeCode(body_iprev, body_i, body_inext));
				body_iprev = body_i;
			}
		}

		/**
		 * A middle unit is straight, with its axis bits, when both neighbours lie along the same
		 * axis, else a corner with no direction bits; an end gets W_END plus the bit for the side
		 * its one neighbour is on. Example: a tail whose previous unit lies to its west gets W_END
		 * | W_W.
		 */
		int getShapeCode(Point pPrev, Point pMid, Point pFwd) {
			
			if (pPrev != null && pFwd != null) {
				int pXMoved, fXMoved, mDelX, fDelX;
				mDelX = pMid.x - pPrev.x;
				fDelX = pFwd.x - pMid.x;
				pXMoved = (mDelX == 0) ? 0 : 1;
				fXMoved = (fDelX == 0) ? 0 : 1;

				if (pXMoved == 1 && fXMoved == 1) {
					return W_EW | W_STR;
				}
				if (pXMoved == 0 && fXMoved == 0) {
					return W_NS | W_STR;
				}
				return W_COR;
			}

			int code = W_END;

			// no next
			if (pFwd == null) {
				if (pPrev.x < pMid.x) {
					code |= W_W;
				}
				if (pPrev.x > pMid.x) {
					code |= W_E;
				}
				if (pPrev.y < pMid.y) {
					code |= W_N;
				}
				if (pPrev.y > pMid.y) {
					code |= W_S;
				}
			}
			// no previous
			if (pPrev == null) {
				if (pMid.x < pFwd.x) {
					code |= W_E;
				}
				if (pMid.x > pFwd.x) {
					code |= W_W;
				}
				if (pMid.y < pFwd.y) {
					code |= W_S;
				}
				if (pMid.y > pFwd.y) {
					code |= W_N;
				}
			}
			return code;
		}
	}

	class moveBuffer {

		/**
		 * moveSeq holds labelled runs such as B:UU/RT:R, curLabel the label of the end moved last,
		 * wriggleCount the runs and inchCount the single steps.
		 */
		StringBuffer moveSeq = null;
		String curLabel = null;
		int inchCount = 0, wriggleCount = 0;

		// Constructors
		
		moveBuffer() {
			moveSeq = new StringBuffer();
		}

		/**
		 * Rebuilds a buffer from getState output: four '#'-separated parts restore label, counts
		 * and moves, while a string with no '#' restores only the moves and leaves the counts at
		 * zero.
		 */
		moveBuffer(String saveState) {
			
			String parts[] = saveState.split("#");

			if (parts.length == 0) {
			    moveSeq = new StringBuffer();
			} 
			else if (parts.length == 1) {
			    moveSeq = new StringBuffer(saveState);
			} 
			else if (parts.length == 4) {
				curLabel = parts[0];
				wriggleCount = Integer.valueOf(parts[1]);
				inchCount = Integer.valueOf(parts[2]);
				moveSeq = new StringBuffer(parts[3]);
			}
			else {
				System.out.println("ERR:03");
			}
		}

		// ----------------------------------------------------
		
		void addMove(worm w, int dir) {
			
			// The label comes from nest.curEnd, so curEnd must be an end of w. A move by a
			// different end starts a new run and counts a wriggle; every move counts an inch.
			// Example: two up moves of the blue head then one right move of the red tail give
			// B:UU/RT:R, 2 wriggles and 3 inches.
			String label = w.getLabel(nest.curEnd);
			if (!label.equals(curLabel)) {
				if (moveSeq.length() > 0) {
					moveSeq.append("/");
				}
				moveSeq.append(label);
				curLabel = label;
				wriggleCount++;
			}
			inchCount++;
			moveSeq.append(step[dir]);
		}
		
		public String toString() {
			return moveSeq.toString();
		}

		/**
		 * Keeps curLabel so a restored buffer continues the same run without a new wriggle: after
		 * B:UU this gives B:#1#2#B:UU. Before any move it is the empty move string.
		 */
		public String getState() {
			if (curLabel == null) {
				return moveSeq.toString();
			}
			return curLabel + "#" + wriggleCount + "#" + inchCount + "#"
					+ moveSeq.toString();
		}
	}

	class wormNest extends Vector {

		private static final long serialVersionUID = 1L;

		/**
		 * curEnd is the picked-up end's own Point inside curWorm's body, not a copy, so in-place
		 * drags move it along.
		 */
		Point curEnd = null;

		// temporary worm in design mode, committed when moved onto board
		worm tmpW = null;
		worm curWorm = null;
		/**
		 * editWorm is the design-mode selection; lastEditClick is the cell of a pending first
		 * click.
		 */
		worm editWorm = null;
		Point lastEditClick = null;
		moveBuffer moveBuff = new moveBuffer();

		// -----------------------------------------------------

		void add(Point[] ps) {
			super.add(ps);
		}

		/**
		 * Clears all focus after removal and renumbers the rest.
		 */
		void removeWorm(worm w) {
			nest.removeElement(w);
			nest.deFocus();
			nest.rebase();
		}

		void deFocus() {
			curWorm = null;
			curEnd = null;
			editWorm = null;
		}

		void flush() {
			deFocus();
			tmpW = null;
			moveBuff = new moveBuffer(); // i.e. blank
		}

		/**
		 * Sets each worm's index to its position, which keyPress and the drawing colours rely on.
		 */
		void rebase() {
			for (int i = 0; i < nest.size(); i++) {
			    ((worm) (nest.elementAt(i))).index = i;
			}
		}

		/**
		 * Head of the first worm; the nest must not be empty.
		 */
		Point getBlueHead() {
			return ((worm) (nest.elementAt(0))).getHead();
		}

		worm contains(Point p) {
			worm w;
			for (int i = 0; i < size(); i++) {
				w = (worm) (elementAt(i));
				if (w.contains(p)) {
					return w;
				}
			}
			return null;
		}

		void drag(Point p, int dir) {
			if (curWorm == null || curEnd == null) { // safety check
			    return;
			}
			curWorm.drag(curEnd, p);
			moveBuff.addMove(curWorm, dir);
		}

		String getMoves() {
			return moveBuff.toString();
		}
		
		void setMoves(String saved) {
		    moveBuff = new moveBuffer(saved);
		}
		
		String getMovesState() { 
			return moveBuff.getState();
		}

		/**
		 * Focuses w only when p is its head or tail; a press on a middle unit clears curWorm but
		 * leaves curEnd as it was.
		 */
		worm pickUp(Point p) { // focus
			worm w;
			curWorm = null;
			w = contains(p);
			if (w == null) {
			    return null;
			}
			Point nh, nt;
			nh = w.getHead();
			nt = w.getTail();
			if (p.equals(nh)) {
				curEnd = nh;
				curWorm = w;
			}
			if (p.equals(nt)) {
				curEnd = nt;
				curWorm = w;
			}
			return curWorm;
		}

		void setEnd(Point p) {
			if (curWorm.getHead().equals(p)) {
			    curEnd = p;
			}
			if (curWorm.getTail().equals(p)) {
			    curEnd = p;
			}
		}

		void makeCurrent(Point p) {
			curWorm = nest.contains(p);
			setEnd(p);
		}

		String strEncode() {
			StringBuffer enc = new StringBuffer();
			for (int i = 0; i < nest.size(); i++) {
				enc.append(((worm) (nest.elementAt(i))).getEnc());

			}
			return enc.toString();
		}

		/**
		 * Runs from the last worm down so removals do not shift worms not yet checked.
		 */
		void tidy() {
			deFocus();

			for (int i = nest.size() - 1; i >= 0; i--) {
				worm w2 = ((worm) (nest.elementAt(i)));
				if (!w2.onMainGrid()) {
				    nest.removeElement(w2);
				}
				if (w2.bLen < 2) {
				    nest.removeElement(w2);
				}
			}
			nest.rebase();
		}

		/**
		 * Worm 0 gets id 0; every other worm gets 1 plus the rank of its length among the distinct
		 * lengths met so far, so equal-length worms share an id and become interchangeable in
		 * state keys. Example: lengths 5, 3, 4, 3 give ids 0, 1, 2, 1.
		 */
		void setSolveIds() {
			int usedLens[] = new int[16];
			int i, k;
			int uniques = 0;
			worm w;

			for (i = 0; i < nest.size(); i++) {
				w = (worm) (nest.elementAt(i));
				if (i == 0) {
					w.setSolveId(0);
					continue;
				}

				for (k = 0; (k < uniques) && (usedLens[k] != w.bLen); k++) {
				}
				if (k == uniques) {
				    uniques++;
				}

				usedLens[k] = w.bLen;
				w.setSolveId(k + 1);
			}
		}

		/**
		 * Two clicks in a row on the same cell toggle the edit selection between curWorm and none;
		 * a click on another cell clears the selection and becomes the new first click.
		 */
		void registerEditClick(Point gp) {
			if (lastEditClick == null) {
				lastEditClick = gp;
			} 
			else {
				if (lastEditClick.equals(gp)) {
					if (editWorm == null) {
						editWorm = curWorm;
					} 
					else {
						editWorm = null;
					}
					lastEditClick = null;
				} // different cell
				else {
					editWorm = null;
					lastEditClick = gp;
				}
			}
		}
	}

	//
	// =======================================================
	// class activeEnd + activeEndList
	// =======================================================
	//

	class activeEnd extends Point { // worm end position with the moves that reached it

		private static final long serialVersionUID = 1L;

		/**
		 * mSeq is the moveBuffer state string, so reloadX can resume the record; icount and mcount
		 * are its inch and wriggle counts.
		 */
		String mSeq;
		int icount, mcount;

		/**
		 * The position comes from the nest argument's curEnd, the move record from the canvas's
		 * current nest.
		 */
		activeEnd(state s, wormNest nest) {
			super(nest.curEnd);
			mSeq = wrig09b.this.nest.moveBuff.getState();
			icount = wrig09b.this.nest.moveBuff.inchCount;
			mcount = wrig09b.this.nest.moveBuff.wriggleCount;
		}

		void update(moveBuffer moveBuff) {
			System.out.println("AE: update: [" + mcount + "/" + icount + "] => ["
					+ moveBuff.wriggleCount + "/" + moveBuff.inchCount + "]");
			
			mSeq = moveBuff.getState();
			icount = moveBuff.inchCount;
			mcount = moveBuff.wriggleCount;
		}
	}

	class activeEndList extends Vector {

		private static final long serialVersionUID = 1L;

		/**
		 * Matches by position only, through Point equality.
		 */
		activeEnd findActiveEnd(Point p) {
			for (int i = 0; i < size(); i++) {
				activeEnd ae = (activeEnd) (elementAt(i));
				if (ae.equals(p)) {
					return ae;
				}
			}
			return null;
		}
	}

	//
	// =======================================================
	// class state
	// =======================================================
	//

	class state {

		state prev;
		/**
		 * The depth at which the layout was first reached; tryStep compares it to drop later
		 * arrivals.
		 */
		int level;

		/**
		 * stateGrid holds solveId and shape bits per cell, stateEnc the exact worm text, and
		 * byteEnc the compact form that reloadX rebuilds from.
		 */
		int[][] stateGrid;
		String stateEnc;
		byte[] byteEnc;

		boolean solved = false;

		/**
		 * bestAE is the active end with the fewest inches so far and supplies the moves when no
		 * particular end is asked for; aeList holds every active end found for this layout.
		 */
		activeEnd bestAE;
		activeEndList aeList;

		state(wormNest nest, int depth, state prev) {

			int i;
			worm anyW;

			this.level = depth;

			// The grid is new, which markup needs since it ORs bits into each cell.
			StringBuffer keySB = new StringBuffer();
			stateGrid = new int[rows][cols];

			for (i = 0; i < nest.size(); i++) {
				
				anyW = (worm) nest.elementAt(i);
				anyW.markup(stateGrid);
				keySB.append(anyW.getEnc());
			}

			stateEnc = keySB.toString();
			byteEnc = encodeWorms();

			// dump the root state to the console
			if (depth == 0) {
			    dumpGrid();
			}

			aeList = new activeEndList();

			// the root state has no active end
			if (depth > 0) {
				// The first active end is the one just moved, taken from curEnd, and is the best
				// so far by default.
				activeEnd ae = new activeEnd(this, nest);
				aeList.add(ae);
				bestAE = ae;
			}
		}

		activeEnd findAE(Point p) {
		    return aeList.findActiveEnd(p);
		}

		/**
		 * Adds the current end and makes it best when it needs fewer inches; a layout has at most
		 * two ends per worm, and the size check reports more.
		 */
		void addAE(wormNest nest) {
			activeEnd ae;
			ae = new activeEnd(this, nest);
			aeList.add(ae);

			// sanity
			if (aeList.size() > nest.size() * 2) {
				System.out.println("ERR:55");
			}
			if (ae.icount < bestAE.icount) {
				System.out.println("Updating bestAE: " + ae.mSeq);
				bestAE = ae;
			}
		}

		// replace the moves of a known active end if the current moves are shorter
		
		boolean updateAE(activeEnd ae, wormNest nest) {

			// The current inch count is compared with bestAE's; when lower, ae takes the current
			// record and becomes best.
			if (nest.moveBuff.inchCount < bestAE.icount) {
				ae.update(wrig09b.this.nest.moveBuff);
				bestAE = ae;
				return true;
			}
			return false;
		}

		/**
		 * Prints one line per row: a symbol per cell, then each cell's solveId. Symbols are . for
		 * empty, | and - for straight units, + for corners, and v, ^, <, > for ends, each pointing
		 * away from the end's neighbour.
		 */
		void dumpGrid() {
			int i, j;
			StringBuffer sb1, sb2;
			for (j = 0; j < rows; j++) {
				sb1 = new StringBuffer();

				for (i = 0; i < cols; i++) {
					if ((stateGrid[j][i] & W_ALL) == 0) {
					    sb1.append(".");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_NS | W_STR)) {
					    sb1.append("|");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_EW | W_STR)) {
					    sb1.append("-");
					}
					if ((stateGrid[j][i] & W_ALL) == W_COR) {
					    sb1.append("+");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_N | W_END)) {
					    sb1.append("v");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_S | W_END)) {
					    sb1.append("^");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_E | W_END)) {
					    sb1.append("<");
					}
					if ((stateGrid[j][i] & W_ALL) == (W_W | W_END)) {
					    sb1.append(">");
					}
				}

				sb2 = new StringBuffer();
				for (i = 0; i < cols; i++) {
					sb2.append(""+(stateGrid[j][i] & 0xFF));
				}

				System.out.println(sb1.toString() + " "+ sb2.toString());
			}
		}

		/**
		 * One '#' per cell, followed by the cell's value when occupied, so the key fixes which
		 * cells hold which shapes and ids but not which worm object is there. Example: a row of
		 * three cells whose middle holds a horizontal straight unit with id 1 gives ##41985#.
		 */
		String getKey() {
			
			int i, j;
			StringBuffer key = new StringBuffer();
			for (j = 0; j < rows; j++) {
				for (i = 0; i < cols; i++) {
					
					key.append("#");
					
					if (stateGrid[j][i] > 0) {
						key.append(stateGrid[j][i]);
					}
				}
			}
			return key.toString();
		}

		// -----------------------------------------------------------------
		// rebuild the outer nest from this state's byte encoding and restore
		// the moves of the active end at ce (or of the best active end)
		// -----------------------------------------------------------------

		private void reloadX(Point ce) {

			int j;
			byte thisByte;
			byte dir1, dir2, dir3, dir4;
			worm w = null;

			int wormId = 0;
			Point pp = null;
			int toGo = 0;

			// Replaces the canvas's nest field, so curEnd and every earlier worm reference go
			// stale; callers pick up an end again.
			nest = new wormNest();

			for (j = 0; j < byteEnc.length; j++) {

				thisByte = byteEnc[j];
				if (w == null) {
					// A worm record starts with the packed head byte and the unit count; toGo
					// counts the steps still to read.
					int xx = (thisByte >> 4) & 0x0F;
					int yy = thisByte & 0x0F;
					w = new worm(wormId, xx, yy);
					pp = new Point(xx, yy);
					j++;
					toGo = byteEnc[j] - 1;
				} 
				else {
					dir1 = (byte) (thisByte & 0x03);
					dir2 = (byte) ((thisByte >> 2) & 0x03);
					dir3 = (byte) ((thisByte >> 4) & 0x03);
					dir4 = (byte) ((thisByte >> 6) & 0x03);

					if (toGo > 0) {
						// Codes are read from the high bits down, matching getByteEnc, and unused
						// slots in a worm's last byte are skipped once toGo reaches zero.
						addSeg(pp, w, dir4);
						toGo--;
					}
					if (toGo > 0) {
						addSeg(pp, w, dir3);
						toGo--;
					}
					if (toGo > 0) {
						addSeg(pp, w, dir2);
						toGo--;
					}
					if (toGo > 0) {
						addSeg(pp, w, dir1);
						toGo--;
					}

					if (toGo == 0) {
						nest.add(w);
						w = null;
						wormId++;
					}
				}
			}

			// Ids are set again because the new worms start with solveId zero.
			nest.setSolveIds();

			activeEnd ae = null;
			if (ce != null) {
				ae = findAE(ce);
			}

			// Moves come from the active end at ce when there is one, else from the best, else
			// they are empty, as for the root.
			if (ae != null) {
				nest.setMoves(ae.mSeq);
			}
			else if (bestAE != null) {
				nest.setMoves(bestAE.mSeq);
			}
			else {
				nest.setMoves("");
			}
		}

		String getBestMoves() {
			if (bestAE != null) {
				return bestAE.mSeq;
			}
			return "";
		}

		/**
		 * Reads the current nest, so it holds only right after the state is built from it: solved
		 * when any worm covers the bottom-right cell, as in checkForWin.
		 */
		boolean newSolve() {
			return (nest.contains(new Point(cols - 1, rows - 1)) != null);
		}

		// concatenated byte encodings of all worms in the nest

		byte[] encodeWorms() {
			// Concatenates each worm's getByteEnc in nest order; reloadX relies on this order and
			// on each record carrying its own length.
			Vector wormEncBytes = new Vector();

			int byteLen, i;
			byteLen = 0;
			for (i = 0; i < nest.size(); i++) {
				byte wormEnc[] = ((worm) (nest.elementAt(i))).getByteEnc();
				wormEncBytes.add(wormEnc);
				byteLen += wormEnc.length;
			}
			byte data[] = new byte[byteLen];
			int k = 0;
			int j;
			for (i = 0; i < wormEncBytes.size(); i++) {
				byte wb[] = (byte[]) wormEncBytes.elementAt(i);
				for (j = 0; j < wb.length; j++) {
					data[k++] = wb[j];
				}
			}
			return data;
		}
	} // of class state

	class stateGroup extends Vector {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * The wriggle count shared by the group's states.
		 */
		int depth;
		
		state solvedState = null;

		stateGroup(int depth) {
			this.depth = depth;
		}

		boolean isSolved() {
			return (solvedState != null);
		}

		String getSoln() { // a single solution string
			if (!isSolved()) {
			    return null;
			}
			return solvedState.getBestMoves();
		}

		/**
		 * Keeps the solution with the shorter move string, counting characters, so labels and
		 * separators count too; a new solution also makes this group the canvas's solvedSG.
		 */
		void recordSolve(state s) {

			// keep the existing solution unless the new one is shorter
			if (solvedState != null) {

				String newSol = s.getBestMoves();
				String curSol = solvedState.getBestMoves();
				if (newSol.length() >= curSol.length()) {
					return;
				}
			}
			System.out.println("SOLN: " +s.getBestMoves());
			solvedSG = this;
			solvedState = s;
		}

		boolean add(state ns) {
			super.add(ns);
			return true;
		}
	}

	class stateTree extends Vector {
		private static final long serialVersionUID = 1L;
		/**
		 * Recomputed by getInfo, not by add.
		 */
		int totalStates = 0;

		void add(stateGroup sg, int depth) {
			sg.depth = depth;
			super.add(sg);
		}

		/**
		 * Lists the sizes of the groups after the root and their total: groups of 1, 3 and 5
		 * states give [3/5+](8).
		 */
		String getInfo() {
			int i;
			stateGroup sg;
			totalStates = 0;
			StringBuffer msg = new StringBuffer("[");
			for (i = 1; i < size(); i++) {
				sg = (stateGroup) (elementAt(i));
				if (i > 1) {
					msg.append("/");
				}
				msg.append(sg.size());
				totalStates += sg.size();
			}
			msg.append("+](" + totalStates + ")");
			return msg.toString();
		}

	}
}
