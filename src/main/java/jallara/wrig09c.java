/*
 * Runs a grid puzzle of coloured worms on an AWT canvas. A compact string gives the grid size, the
 * worm paths and the wall or exit cells, and it is parsed into the puzz bitmask grid and a
 * wormNest of worms. A mouse press picks up a worm's head or tail, and each drag into an adjacent
 * cell that passes basicChecks shifts the whole worm by one cell; in play mode a worm covering the
 * exit cell wins. Design mode edits walls and worms and re-encodes the layout when it is left.
 * Solve mode runs a breadth-first search in which one depth is one wriggle of a single end,
 * repeated layouts are merged through keys in solnMap, and the nest is rebuilt from a state's byte
 * encoding after every trial step.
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

public class wrig09c extends Canvas
		implements stdPuzz,dragPuzz,designPuzz,keyPuzz,solvePuzz {

	private static final long serialVersionUID = 1L;
	private String titleStr;
	/**
	 * Current puzzle encoding; loadPuzz parses it, and playMode and designMode overwrite it with
	 * the tidied layout so a later restart reloads that layout.
	 */
	private String encStr;
	/**
	 * oTitleStr and oEncStr keep the constructor arguments so reinit can return to the starting
	 * puzzle after any edits.
	 */
	private String oTitleStr;
	private String oEncStr;
	/**
	 * Design-mode snapshot taken by designMode; restart copies it back into encStr while in
	 * DESIGN, so a restart there reloads the layout as it was on entering design.
	 */
	private String dEncStr;
	/**
	 * Cell bitmask indexed [y][x]: the low nibble F_ALL holds exit bits, B_E and B_S mark walls on
	 * the cell's east and south sides, and B_ALL marks a solid block.
	 */
	private int puzz[][];
	
	private Image offScrImg;

	// sqsz updated by calcSqSz:
	protected int sqsz, rows, cols, ex, ey, maxLen;

	/**
	 * Set by stateGroup.recordSolve to the group holding the accepted solution; getSolnInfo clears
	 * it before a search, so null afterwards means no solution was found.
	 */
	private stateGroup solvedSG;
	/**
	 * Reason text shown next to "Solution: NONE!", set when the search gives up at its state limit
	 * or throws.
	 */
	private String solvedMsg;
	
	/**
	 * Latched by checkForWin and cleared only by restart, so later moves cannot undo a win.
	 */
	private boolean haveWon = false;

	static final int PLAY=0, DESIGN=1, SOLVE=2;
	int gridMode = PLAY;
	
	/**
	 * Indexed by worm index in the worm constructor and in drawWorm, so a worm index of 15 or more
	 * throws ArrayIndexOutOfBoundsException.
	 */
	Color wormCols[] = {
			Color.blue, Color.red, Color.green, Color.yellow, Color.magenta, Color.cyan,
			Color.orange, Color.pink,
			Color.red, Color.green, Color.yellow, Color.magenta, Color.cyan,
			Color.orange, Color.pink
		};

	/**
	 * Letter per worm index that starts move labels, for example "B:" for a head and "BT:" for a
	 * tail.
	 */
	char wormKey[] = { 'B','R','G','Y','M','C','O','P',
		'B','R','G','Y','M','C','O','P' };

	/**
	 * Direction codes returned by validate and used as indices into step and as the two-bit move
	 * codes in getByteEnc.
	 */
	static final int UU=0, RR=1, DD=2, LL=3;
	/**
	 * Segment codes read by addSeg; they share the values 0..3 with UU, RR, DD and LL in the same
	 * order, so move codes written by getByteEnc decode through addSeg.
	 */
	static final byte XN=0, XE=1, XS=2, XW=3;
	char step[] = { 'U', 'R', 'D', 'L' };

	/**
	 * Bits of puzz cells and of solve-state cells. Exit bits use the low nibble and walls the next
	 * nibble. The W_ bits are shape marks that worm.markup ORs into a state grid next to the low
	 * solveId bits. W_ALL covers every shape and direction bit, including W_END.
	 */
	static final int F_ALL = 0x00f;
	static final int B_E=0x20, B_S=0x40, B_ES=B_E+B_S, B_ALL=0x0f0;
	static final int W_END=0x100, W_COR=0x200, W_STR=0x400;
	static final int W_N=0x1000, W_E=0x2000, W_S=0x4000, W_W=0x8000,
		W_ALL=0xf700, W_NS=W_N+W_S, W_EW=W_E+W_W;
	
	/**
	 * Exit-cell fill colours; update uses entry 0 for a full F_ALL mask and otherwise the mask
	 * modulo the array length.
	 */
	Color halfCols[] = {
			new Color(0x9999ff), new Color(0xff9999), new Color(0x99ff99),
			new Color(0xffff99), new Color(0xff9999), new Color(0x99ff99), 
			new Color(0xffff99)
	};
	
	/**
	 * Canvas size at the last layout; update compares it with getSize to know when to recompute
	 * sqsz and rebuild the off-screen image.
	 */
	Dimension curDim;
	wormNest nest;
	/**
	 * Maps a state key from state.getKey to the first state that produced it; it exists only while
	 * goSolve runs.
	 */
	HashMap solnMap;
	Vector wallSet;
	/**
	 * Cell of the last '^' exit marker parsed by loadPuzz; checkForWin and state.newSolve test
	 * whether any worm covers it.
	 */
	Point exitHere;
	private stateTree tree;
	
	public wrig09c() { this("sample", "4412WNNEEESSW11WSSEEENNW"); }
	
	/**
	 * Keeps the arguments as the originals for reinit, then parses them; the boolean result of
	 * loadPuzz is not checked here.
	 */
	public wrig09c(String title,String enc) {
		super();
		titleStr = title;
		encStr = enc;
		oTitleStr = title;
		oEncStr = enc;
		setBackground(Color.white);
		setForeground(Color.black);
		loadPuzz();
	}

	public String puzzType() { return "Wrig09c"; }
	public String puzzAbout() {return "Wrig09c Version 1.0"; }
	public String puzzConcept() { return null; }
	public String puzzCopyRight() { return null; }
	public boolean wantNEWS() { return false; }
	public boolean animated() { return false; }
	public boolean resizeOK() { return true; }
	public String title() { return titleStr; }
	public Canvas getCanvas() { return this; }
	public void returnFocus() { requestFocus(); }
	public void abort() { ; }
	public Dimension prefSize() {
		return new Dimension(500,400); }
	public boolean setSeq(String s) { return false; }
	public String getSeq() { return null; }
	public Panel getRules() {
		Panel p = new Panel();
		TextArea ta = new TextArea("",8,40,TextArea.SCROLLBARS_VERTICAL_ONLY);
		ta.append("TBD");
		p.add(ta);
		return p;
	}
	/**
	 * Restores the original title and encoding, and also resets the design snapshot, so a restart
	 * in design mode loads the original puzzle rather than the last edit.
	 */
	public void reinit() {
		encStr = oEncStr;
		dEncStr = oEncStr;
		titleStr = oTitleStr;
		restart(); }
	/**
	 * Clears focus and move history, then rebuilds the grid and a new nest from the current
	 * encoding. In design mode the spare bottom-row worm is added again after loading, because
	 * loadPuzz replaces the whole nest.
	 */
	public void restart() {
		haveWon = false;
		nest.flush();
		if(gridMode == DESIGN)
			encStr = dEncStr;
		loadPuzz();
		if(gridMode == DESIGN)
			addTmpWorm();
		repaint();
	}
	
	/**
	 * Converts pixel coordinates to a cell, giving null outside the grid or when no worm end is
	 * held, so drags without a pickup are ignored. Example: ex=50 and sqsz=40 put x=135 at absx 85
	 * and column 2.
	 */
	Point getGridRef(int x,int y) {
		if(nest.curEnd == null)
			return null;
		int absx = x - ex;
		int absy = y - ey;
		if( (absx < 0) || (absy < 0) || (absx >= sqsz*cols) || (absy >= sqsz*rows) )
			return null;
		int i = absx / sqsz;
		int j = absy / sqsz;
		return new Point(i,j);
	}
	
	/**
	 * Returns the direction code 0..3 for a legal one-cell move of the held end to p, or -1. A
	 * move is refused when it does not change cells, leaves the grid, targets a solid block, lacks
	 * adjacency or crosses a wall. Outside design only the worm at index 0 may enter a cell with
	 * exit bits, and an occupied cell, even one of the moving worm, is refused unless in design
	 * mode it belongs to the edit worm.
	 */
	int basicChecks(Point p) {
		worm curW = nest.curWorm;
		Point curEnd = nest.curEnd;
		int dir = -1;
		if(curEnd == null)
			return dir;
		if(curEnd.equals(p))
			return dir;
		if( (p.x < 0) || (p.y < 0) || (p.x >= cols) || (p.y >= rows) )
			return dir;
		int fbits = (puzz[curEnd.y][curEnd.x]&B_ALL);
		int dbits = (puzz[p.y][p.x]&B_ALL);
		int exitBits = (puzz[p.y][p.x]&F_ALL);
		if(dbits == B_ALL)
			return dir;
		if( (gridMode != DESIGN) && (exitBits>0) && curW.index > 0)
			return dir;
		dir = curW.validate(curEnd,p);
		if(dir < 0)
			return dir;
		if(isBlocked(dir,fbits,dbits))
			return -1;
		worm w = nest.contains(p);
		if(w != null) {
			if( (gridMode != DESIGN) || (w != nest.editWorm))
				return -1;
		}
		return dir;
	}

	/**
	 * Walls are stored only on a cell's east and south sides. Moving up or left therefore checks
	 * the destination cell's wall, and moving down or right checks the origin cell's. dir uses
	 * UU=0, RR=1, DD=2, LL=3.
	 */
	boolean isBlocked(int dir,int fbits,int dbits) {
		// test for walls between current end and destination(dragTo) point
		if( (dir == DD) && ((fbits&B_S) == B_S) )
			return true;
		if( (dir == RR) && ((fbits&B_E) == B_E) )
			return true;
		// For example, moving up from (1,2) to (1,1) is blocked when cell (1,1) has B_S set,
		// because that bit is the wall between the two cells.
		if( (dir == UU) && ((dbits&B_S) == B_S) )
			return true;
		if( (dir == LL) && ((dbits&B_E) == B_E) )
			return true;
		return false;
	}
	
	public void mouseDrag(int x,int y) {
		Point p = getGridRef(x,y);
		if(p == null)
			return;
		tryDragTo(p);
	}
	
	/**
	 * Applies one step of the held end to p and returns true if it was applied. In design mode
	 * picking a different worm drops the edit worm. An edit worm grows or shrinks at the held end,
	 * and any other worm slides. In play mode every applied slide is followed by a win check.
	 */
	public boolean tryDragTo(Point p) {
		worm curW = nest.curWorm;
		worm editW = nest.editWorm;
		Point curEnd = nest.curEnd;
		if( (curEnd == null) || (curW == null) ) {
			System.out.println("ERR:99");
			return false;
		}
		int dir = basicChecks(p);
		if(dir < 0)
			return false;

		if( (gridMode == DESIGN) && (curW != editW))
			editW = nest.editWorm = null;

		if( (gridMode == DESIGN) && (editW != null) ) {	// EDIT WORMS
			if( (gridMode == DESIGN) && (editW != null) ) {	// EDIT WORMS
				// Dragging the head back onto its own body removes the head unit, otherwise a new
				// head unit is added; the move is accepted only because basicChecks lets the edit
				// worm enter its own cells.
				if(curW.isHead(curEnd)) {				// TOP END
					if(curW.contains(p))
						curW.removeHead();
					else
						curW.extendHead(p);
					// extendHead and removeHead store new Point objects in the body array, so
					// curEnd is reset to the current end object.
					nest.setEnd(curW.getHead()); 	// NEW HEAD
				}
				else {									// TAIL END
					if(curW.contains(p))
						curW.removeTail();
					else
						curW.extendTail(p);
					nest.setEnd(curW.getTail());	// NEW TAIL
				}
				repaint();
			}
		}
		else {
			// worm.drag copies coordinates into the existing end Point, so nest.curEnd keeps
			// following the moving end without being reset.
			nest.drag(p,dir);				// normal move
			// Once the spare worm has been dragged so that no unit touches the bottom row it
			// becomes a normal worm, and a fresh spare is added in its place.
			if( (gridMode == DESIGN) && curW.equals(nest.tmpW) && nest.tmpW.onMainGrid())
				addTmpWorm();
			repaint();
			if(gridMode == PLAY)
				checkForWin();
		}
		return true;
	}
	
	/**
	 * A press picks up a worm end and a release only repaints; the pixel is made relative to the
	 * grid origin before the bounds test.
	 */
	public void mouseClick(boolean released,int x,int y) {
		x -= ex;
		y -= ey;
		if( (x < 0) || (y < 0) || (x >= sqsz*cols) || (y >= sqsz*rows) )
			return;
		Point p = new Point(x/sqsz,y/sqsz);
		if(released)
			repaint();
		else
			pickUpWormEnd(released,p);
	}

	/**
	 * Selects the end at p through nest.pickUp. Outside design, a press that is not on an end
	 * drops the held end. In design, a press on any worm cell counts toward a double click, and a
	 * press on an empty cell cycles its walls through none, east, south, east and south, solid
	 * block, and back to none. A cell with exit bits matches no case and stays as it is.
	 */
	public void pickUpWormEnd(boolean released,Point p) {
		worm w = nest.pickUp(p);
		
		if(gridMode != DESIGN) {
			if(w == null)
				nest.deFocus();
		}
		else {	// EDIT-GRID MODE
			if(nest.contains(p) != null) {
				nest.registerEditClick(p);
			}
			else if(w == null) {
				if(puzz[p.y][p.x] == 0)
					puzz[p.y][p.x] |= B_E;
				else if(puzz[p.y][p.x] == B_E)
					puzz[p.y][p.x] = (puzz[p.y][p.x]&~B_E)|B_S;
				else if(puzz[p.y][p.x] == B_S)
					puzz[p.y][p.x] |= B_E;
				else if(puzz[p.y][p.x] == B_ES)
					puzz[p.y][p.x] = B_ALL;
				else if(puzz[p.y][p.x] == B_ALL)
					puzz[p.y][p.x] = 0;
			}
		}
		repaint();
	}

	public void navigate(int code) { ; }

	// as soon as someone wins the puzzle no-one can lose it
	public boolean checkForWin() {
		if(gridMode != PLAY)
			return false;
		if(haveWon)
			return true;
		// Any worm whose body covers exitHere counts, and in play only the worm at index 0 can
		// step onto a cell with exit bits.
		if(nest.contains(exitHere) != null)
			haveWon = true;
		if(haveWon) {
			popMsg("Wriggle","Solved!");
			return true;
		}
		return false;
	}

	/**
	 * Design-mode keys for the edit worm: 'd' deletes it and renumbers the rest, 'b' swaps it with
	 * the worm at index 0. Returns true for any key once an edit worm exists.
	 */
	public boolean keyPress(char keyChar) {
		if(gridMode != DESIGN)
			return false;
		worm editW = nest.editWorm;
		if(editW == null)
			return false;
		if(keyChar == 'd')
			nest.removeWorm(editW);
		else if(keyChar == 'b') {
			for(int i = 0; i < nest.size(); i++){ // find bottom layer worm
				worm w = (worm)nest.elementAt(i);
				// Vector positions equal worm indices because of rebase. The higher position oldI
				// is removed before position 0 so the lower one stays valid. Example: with the
				// edit worm at 2, it moves to 0 and the old first worm moves to 2.
				if(w.index == 0 && w != editW) {
					int oldI = editW.index;
					editW.index = 0;
					w.index = oldI;
					nest.removeElementAt(oldI);		// remove since will replace at later index
					nest.removeElementAt(0);
					nest.insertElementAt(editW,0);
					nest.insertElementAt(w,oldI);	// this was the bottom worm at zero
					break;
				}
			}			
		}
		repaint();
		return true;
	}
	
	/**
	 * Tries moving end ce by (dx,dy) from curSt's layout and files the result in group sg. An
	 * unseen layout is added to sg and solnMap. A layout seen at an earlier depth is dropped. One
	 * seen at this depth through the same end may only get a shorter move history, and a new end
	 * for it is added to that state. Added layouts are explored further from tp within the same
	 * depth, so a whole wriggle counts as one level. Returns 1 when exploration continued, else 0.
	 */
	private int tryStep(stateGroup sg,worm trialW,Point ce,state curSt,int dx,int dy) {
		Point tp = null;
		// gridMode is SOLVE here, so pickUpWormEnd takes its non-design branch and only selects
		// the end.
		pickUpWormEnd(false,ce);
		if( (nest.curEnd == null) || (nest.curEnd.equals(ce) == false) ) {
			System.out.println("ERR:01");
			return 0;
		}
		tp = new Point(ce.x+dx,ce.y+dy);
		if(tryDragTo(tp) == false)
			return 0;
		state newSt = new state(nest,sg.depth,null);
		String newKey = newSt.getKey();
		if(newSt.newSolve())
			sg.recordSolve(newSt);
		state oldSt = (state)solnMap.get(newKey);
		int VLEVEL = 2;
		if(oldSt != null) {
			// The layout was first reached in fewer wriggles, so this path cannot improve the
			// search; curSt is restored before returning.
			if(oldSt.level < sg.depth) {
				if(sg.depth < VLEVEL)
					System.out.println("DROP: " + nest.getMoves() + " [" + oldSt.getBestMoves() + "]");
				curSt.reloadX(ce);
				return 0;
			}
			// The same layout was reached at this depth with this same end active. The move
			// sequence is kept only if it uses fewer inches and each worm lies as stored.
			activeEnd ae = oldSt.findAE(tp); // active-end reached via previous path at this state?
			if(ae != null) {
				String oldSeq = ae.mSeq;
				boolean updated = newSt.stateEnc.equals(oldSt.stateEnc) && oldSt.updateAE(ae,nest);
				if(sg.depth < VLEVEL) {
					if(updated)
						System.out.println("UPDATE (OLD-AE): " + nest.getMoves() + " [" + oldSeq + "]");
					else
						System.out.println("DROP: " + nest.getMoves() + " [" + oldSeq + "]");
				}
				curSt.reloadX(ce);
				return 0;
			}
			oldSt.addAE(nest);	// new active-end reached via same path at this state
			if(sg.depth < VLEVEL)
				System.out.println("EXTEND (NEW-AE): " + nest.getMoves());
		}
		else {
			if(sg.depth < VLEVEL)
				System.out.println("ADD: " + nest.getMoves());
			sg.add(newSt);
			solnMap.put(newKey,newSt);
		}
		// Continues the same wriggle from the end's new cell, with newSt as the layout to return
		// to after each further step.
		testAllWriggles(trialW,tp,sg,newSt);
		// Rebuilds nest to curSt's layout with the move history of the end at ce, so the caller's
		// next direction starts from the same layout.
		curSt.reloadX(ce);
		return 1;
	}

	/**
	 * Tries the four neighbours of ce in the order east, west, south, north and returns how many
	 * led on. Moves happen only after tryStep's early returns, and every tryStep that moves a worm
	 * reloads curSt, so each direction starts from curSt's layout.
	 */
	private int testAllWriggles(worm trialW,Point ce,stateGroup sg,state curSt) {
		int ok = 0;
		ok += tryStep(sg,trialW,ce,curSt,1,0);
		ok += tryStep(sg,trialW,ce,curSt,-1,0);
		ok += tryStep(sg,trialW,ce,curSt,0,1);
		ok += tryStep(sg,trialW,ce,curSt,0,-1);
		return ok;
	}

	/**
	 * Builds one breadth-first level. Each state of the parent group is reloaded with its best
	 * history, and each worm end not already recorded as an active end of that state is tried,
	 * because continuing such an end would extend an earlier wriggle. Recursion stops on an empty
	 * level, a solved level or the state limit, and otherwise calls itself once per depth.
	 */
	private boolean goSolveRecurse(stateGroup sg,int depth) {
		System.out.println("RECURSE: depth:" + depth + " states:" + tree.getInfo());
		stateGroup childSS = new stateGroup(depth);
		for(int ss = 0; ss < sg.size(); ss++){ // foreach parent worm-state
			state st = (state)sg.elementAt(ss);
			st.reloadX(null);
			for(int ww = 0; ww < nest.size(); ww++) {		// for all worms in nest
				worm w = (worm)nest.elementAt(ww);
				// Copies are taken because testAllWriggles moves worms and then replaces nest
				// through reloadX, after which w is no longer part of nest.
				Point head = new Point(w.getHead());		// try both ends of current worm
				Point tail = new Point(w.getTail());
				if(st.findAE(head) == null)					// if not an old moves sequence
					testAllWriggles(w,head,childSS,st);
				if(st.findAE(tail) == null) 
					testAllWriggles(w,tail,childSS,st);
			}
		}
		String sumInfo = tree.getInfo();
		if(childSS.isEmpty()) {
			System.out.println("No solution! Depth:" + depth + " states:" + sumInfo);
			return false;
		}
		tree.add(childSS);
		if(childSS.isSolved()) {				// solution can be read off the childSS
			System.out.println("Solved! Depth:" + depth + " states:" + sumInfo);
			return true;
		}
		// totalStates was last summed by getInfo before childSS was added to the tree, so the
		// limit is compared against earlier levels only.
		if(tree.totalStates > 40000) {
			System.out.println("Give-up! Depth:" + depth + " states:" + sumInfo);
			solvedMsg = "Gave-up at 40000 states (depth " + depth + ")";
			return false;
		}
		return goSolveRecurse(childSS,depth+1);
	}

	/**
	 * Starts a search from the current layout. Solve ids are assigned so that equal-length worms
	 * other than the first give equal state keys. Worm 0's head is picked up so the root state has
	 * a held end. The root is stored at level 0 with no active end. Exceptions end the search with
	 * their message in solvedMsg. Returns whether a solution group was recorded.
	 */
	private boolean goSolve() {
		gridMode = SOLVE;
		nest.setSolveIds();
		solnMap = new HashMap();
		Point startHead = nest.getBlueHead();
		pickUpWormEnd(false,startHead);
		state s = new state(nest,0,null);
		stateGroup ss = new stateGroup(0);
		ss.add(s);
		tree = new stateTree();
		tree.add(ss);
		String sk = s.getKey();
		solnMap.put(sk,s);
		try {
			goSolveRecurse(ss,1);
		}
		catch(Exception e) {
			solvedMsg = "EXCEPTION: " + e.getMessage();
		}
		solnMap = null;		// clear
		tree = null;		// clear
		Runtime.getRuntime().gc();
		return (solvedSG != null);
	}
	
	/**
	 * Saves the shown moves, tidies and re-encodes the puzzle through playMode, and reloads it in
	 * SOLVE mode before searching. Afterwards restart reloads the same encoding, so the layout
	 * comes back but the saved moves are only reported in the text, not replayed.
	 */
	public Panel getSolnInfo() {
		String saveMoves = nest.getMoves();
		playMode();						// save
		gridMode = SOLVE;
		restart();
		String enc = encodePuzz(true);	// includes grid
		solvedSG = null;
		solvedMsg = null;
		goSolve();
		StringBuffer sb = new StringBuffer("");
		sb.append("Puzz: " + enc);
		if(solvedSG == null) {
			sb.append("\nSolution: NONE! ");
			if(solvedMsg != null)
				sb.append(" [ " + solvedMsg + " ]");
		}
		else
			sb.append("\nSolution: " + solvedSG.getSoln());
		if(saveMoves.length() > 0)
			sb.append("\nMoves (saved): " + saveMoves);
		Panel p = new Panel();
		p.add(new TextArea(sb.toString(),4,80));
		restart();						// restore
		gridMode = PLAY;
		return p;
	}
	public int solnCount() { return 0; }
	public void setSoln(String soln) { ; }

	/**
	 * Tidying drops worms touching the bottom row or shorter than two units, including an unused
	 * spare, before the layout is encoded into encStr for later restarts.
	 */
	public void playMode() {
		gridMode = PLAY;
		tidyUpAndSaveState();
		nest.flush();
		setBackground(Color.white);
		titleStr = "Hand-edit (" + cols + "x" + rows + ")";
		repaint();
	}
	
	/**
	 * Encodes the tidied layout and keeps it in dEncStr as the design snapshot before adding a new
	 * spare worm.
	 */
	public void designMode() {
		gridMode = DESIGN;
		tidyUpAndSaveState();
		nest.flush();
		dEncStr = encStr;
		setBackground(Color.lightGray);
		titleStr = "Edit-me (" + cols + "x" + rows + ")";
		addTmpWorm();
		repaint();
	}
	
	private void tidyUpAndSaveState() {
		nest.tidy();
		encStr = encodePuzz(true);	// with walls
	}

	/**
	 * For values 0..15 this gives one lowercase hex digit, the form getNum reads back.
	 */
	String hexChar(int i) { return Integer.toHexString(i).toLowerCase(); }

	private String encodePuzz(boolean dumpWormsAndGrid) {
		StringBuffer sb = new StringBuffer(""+hexChar(cols)+hexChar(rows));
		sb.append(nest.strEncode());
		if(dumpWormsAndGrid == false)
			return sb.toString();
		for(int i = 0; i < rows; i++) 
			for(int j = 0; j < cols; j++) {
				int wallBits = (puzz[i][j]&B_ALL);
				int exitBits = (puzz[i][j]&F_ALL);
				if(wallBits == B_ALL)
					sb.append("#" + hexChar(j) + hexChar(i));
				else if(wallBits > 0)
					sb.append("@" + hexChar(j) + hexChar(i) + (wallBits>>4));
				else if(exitBits > 0)
					sb.append("^" + hexChar(j) + hexChar(i) + 0);	// f-all
			}
		System.out.println("NEW ENCODING: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Reads a decimal digit or a lowercase hex letter; anything else, including the uppercase
	 * direction letters and 'X', gives -1.
	 */
	private int getNum(char c) {
		int n = Character.digit(c,10);
		if(n >= 0)
			return n;
		if(c == 'a') return 10;
		if(c == 'b') return 11;
		if(c == 'c') return 12;
		if(c == 'd') return 13;
		if(c == 'e') return 14;
		if(c == 'f') return 15;
		return -1;
	}
	
	/**
	 * Parses encStr in two passes and returns false if it is rejected. The first pass covers only
	 * the worm part: it stops at the first wall or exit marker and counts segment starts and X
	 * markers in nx, refusing an odd total or a start digit without a second digit. The second
	 * pass builds the worms and sets walls and exits in the fresh grid.
	 */
	private boolean loadPuzz() {
		if(encStr == null)
			return false;
		char c0 = encStr.charAt(0);
		char c1 = encStr.charAt(1);
		cols = getNum(c0);
		rows = getNum(c1);
		maxLen = 0;
		if( (rows > 16) || (cols > 16) )
			return false;
		// An unreadable size character gives -1 and is rejected here, as is a grid narrower or
		// shorter than two cells.
		if( (rows < 2) || (cols < 2) )
			return false;
		puzz = new int[rows][cols];
		for(int i = 0; i < rows; i++)
			for(int j = 0; j < cols; j++)
				puzz[i][j] = 0;
		int len = 0, nx = 0, ny = 0;
		boolean bigOK = true;
		int i = 2;
		for(i = 2; i < encStr.length(); i++) {
			char ch = encStr.charAt(i);
			char ch2 = (i+1 < encStr.length()) ? encStr.charAt(i+1) : ' ';
			int n1 = getNum(ch);
			int n2 = getNum(ch2);
			// old style
			if(ch == 'B' && cols < 10)
				bigOK = false;
			if((ch == '#') || (ch == 'B' && (bigOK == false)))
				break;
			if((ch == '^') || (ch == 'b' && (bigOK == false)))
				break;
			if(ch == '@')
				break;
			if(ch == 'X') {	// end segment
				nx++;
				if(len > maxLen)
					maxLen = len;
				len = 0;
			}
			else if(n1 >= 0) {	// start segment
				if(n2 < 0)
					return false;
				nx++;
				i++;
				if(len > maxLen)
					maxLen = len;
				len = 0;
			}
			else {		// inside segment
				len++;
			}
		}
		maxLen++;
		// A worm holds 32 units, or one per grid cell if that is more; addUnit or extendHead past
		// that throws.
		maxLen = Math.max(32, rows * cols);	// worm bodies use a fixed capacity
		
		if((nx & 0x1) != 0)
			return false;
		worm w = null;
		int wi = 0;
		// A new nest replaces the old one, so any held end, edit worm and move history are
		// discarded.
		nest = new wormNest();
		wallSet = new Vector();
		int nw = 0;
		for(i = 2; i < encStr.length(); i++) {
			char ch = encStr.charAt(i);
			int n = getNum(ch);
			if(ch == 'X') {
				nest.addElement(w);
				w = null;
			}
			else if( (ch == '#') || (ch == 'B' && bigOK == false) ) {
				nx = getNum(encStr.charAt(i+1));
				ny = getNum(encStr.charAt(i+2));
				puzz[ny][nx] = B_ALL;	// 0xf0
				i += 2;
			}
			else if(ch == '@') {
				nx = getNum(encStr.charAt(i+1));
				ny = getNum(encStr.charAt(i+2));
				n = getNum(encStr.charAt(i+3));
				// The fourth character is the wall nibble, so '2' sets B_E, '4' sets B_S and '6'
				// both.
				puzz[ny][nx] |= (n<<4);
				i += 3;
			}
			else if( (ch == '^') || (ch == 'b' && bigOK == false) ) {
				nx = getNum(encStr.charAt(i+1));
				ny = getNum(encStr.charAt(i+2));
				nw = getNum(encStr.charAt(i+3));
				// A mask digit of 0 stands for every exit bit, the form encodePuzz writes.
				if(nw == 0)
					nw = 0xf;
				puzz[ny][nx] |= nw;
				exitHere = new Point(nx,ny);
				i += 3;
			}
			else if(n >= 0) {
				nx = n;
				ny = getNum(encStr.charAt(i+1));
				if(w == null)
					w = new worm(wi++,nx,ny);
				i++;
			}
			else {
				if(w != null) {
					if(ch == 'W')
						w.addUnit(--nx,ny);
					else if(ch == 'E')
						w.addUnit(++nx,ny);
					else if(ch == 'S')
						w.addUnit(nx,++ny);
					else if(ch == 'N')
						w.addUnit(nx,--ny);
				}
			}
		}
		// A worm left open at the end of the string, with no closing X, is still added.
		if(w!= null) {
			nest.addElement(w);
			wi++;
		}
		return true;
	}

	/**
	 * Applies one two-bit move code to curLoc in place and appends the new cell, so the caller's
	 * Point acts as a cursor that stays at the worm's last unit.
	 */
	void addSeg(Point curLoc,worm w,byte seg) {
		if(seg == XN)
			w.addUnit(curLoc.x,--curLoc.y);
		else if(seg == XE)
			w.addUnit(++curLoc.x,curLoc.y);
		else if(seg == XS)
			w.addUnit(curLoc.x,++curLoc.y);
		else if(seg == XW)
			w.addUnit(--curLoc.x,curLoc.y);
	}
	
	/**
	 * The spare worm sits at (0,rows-1) and (1,rows-1) with the next free index; onMainGrid stays
	 * false while any unit is on that row, so tidy discards it unless it is moved off.
	 */
	private void addTmpWorm() {
		nest.tmpW = new worm(nest.size(),0,rows-1);
		nest.tmpW.addUnit(1,rows-1);
		nest.addElement(nest.tmpW);
	}
	
	/**
	 * Walks up the container chain to the enclosing Frame for the dialog; without one no message
	 * is shown.
	 */
	private void popMsg(String title,String msg) {
		Container p = getParent();
		while(p!= null && (p instanceof Frame) == false)
			p = p.getParent();
		if(p == null)
			return;
		Panel text = new Panel();
		text.add(new Label(msg));
		new popUpMessage((Frame)p,title,text);
	}

	/**
	 * Fits cols+1 by rows+1 squares into the canvas and centres the grid. Example: 500x400 with a
	 * 4x4 grid gives sx=100 and sy=80, so sqsz=80, ex=90 and ey=40.
	 */
	public void calcSqSz() {
		int sx = curDim.width / (cols+1);
		int sy = curDim.height / (rows+1);
		if(sx < sy)
			sqsz = sx;
		else
			sqsz = sy;
		ex = (curDim.width - sqsz*cols) / 2;
		ey = (curDim.height - sqsz*rows) / 2;
	}

	/**
	 * Coordinates are relative to the grid origin and inset shrinks the oval on every side; an
	 * outline is drawn in black and the fill colour is then set again.
	 */
	public void myDrawOval(Graphics g,Color c,int inset,int x,int y,int w,int h,boolean outline) {
		if(c != null)
			g.setColor(c);
		g.drawOval(ex+x+inset,ey+y+inset,w-2*inset,h-2*inset);
		g.fillOval(ex+x+inset,ey+y+inset,w-2*inset,h-2*inset);
		if(outline == false)
			return;
		g.setColor(Color.black);
		g.drawOval(ex+x+inset,ey+y+inset,w-2*inset,h-2*inset);
		if(c != null)
			g.setColor(c);
	}

	public void myDrawRect(Graphics g,Color c,int inset,int x,int y,int w,int h) {
		if(c != null)
			g.setColor(c);
		g.drawRect(ex+x+inset,ey+y+inset,w-2*inset,h-2*inset);
		g.fillRect(ex+x+inset,ey+y+inset,w-2*inset,h-2*inset);
	}

	/**
	 * Redraws into the off-screen image, rebuilt whenever the canvas size changes. The order is
	 * background, walls and exit marks, the play-mode count of wriggles and inches, grid lines,
	 * then worms in nest order so later worms paint over earlier ones. A sqsz of 0 skips drawing.
	 */
	public void update(Graphics g) {
		Dimension d = getSize();
		if( (curDim == null) || (curDim.equals(d) == false) ) {
			curDim = d;
			calcSqSz();
			offScrImg = null;
		}
		if(sqsz == 0)
			return;
		if(offScrImg == null)
			offScrImg = createImage(curDim.width,curDim.height);
		Graphics og = offScrImg.getGraphics();
		og.setColor(getBackground());
		og.fillRect(0,0,curDim.width,curDim.height);
		int inset = sqsz/3;
		int ww = sqsz/20;		// half wall thickness
		for(int i = 0; i < rows; i++)
			for(int j = 0; j < cols; j++) {
				int wallBits = (puzz[i][j]&B_ALL);
				int exitBits = (puzz[i][j]&F_ALL);
				if(wallBits == B_ALL) {		// solid block
					og.setColor(Color.darkGray);
					myDrawRect(og,null,0,sqsz*j-ww,sqsz*i-ww,sqsz+2*ww,sqsz+2*ww);
				}
				else {
					if((wallBits&B_S) == B_S) {
						og.setColor(Color.darkGray);
						// Walls are bars of thickness 2*ww centred on the cell's bottom or right
						// edge, extended by ww at both ends so that adjacent walls meet.
						myDrawRect(og,null,0,sqsz*j-ww,sqsz*(i+1)-ww,sqsz+2*ww,2*ww);
					}
					if((wallBits&B_E) == B_E) {
						og.setColor(Color.darkGray);
						myDrawRect(og,null,0,sqsz*(j+1)-ww,sqsz*i-ww,2*ww,sqsz+2*ww);
					}
					if(exitBits > 0) {
						// Any exit mask other than F_ALL indexes halfCols modulo its length.
						og.setColor(halfCols[(exitBits == F_ALL) ? 0 : exitBits % halfCols.length]);
						myDrawRect(og,null,inset,sqsz*j,sqsz*i,sqsz,sqsz);
					}
				}
			}
		if(gridMode == PLAY) {
			og.setColor(Color.black);
			og.drawString(nest.moveBuff.wriggleCount + "[" + nest.moveBuff.inchCount + "]",
					ex+4,ey+sqsz*rows-4);
		}
		og.setColor(Color.black);
		for(int i = 0; i <= rows; i++)
			og.drawLine(ex,ey+sqsz*i,ex+sqsz*cols,ey+sqsz*i);
		for(int j = 0; j <= cols; j++)
			og.drawLine(ex+sqsz*j,ey,ex+sqsz*j,ey+sqsz*rows);
		for(int w = 0; w < nest.size(); w++)
			((worm)nest.elementAt(w)).drawWorm(og);
		g.drawImage(offScrImg,0,0,this);
		og.dispose();
	}

	public void paint(Graphics g) { update(g); }

	/**
	 * Body units run from the head at body[0] to the tail at body[bLen-1] in an array of fixed
	 * capacity maxLen. index is the worm's position in the nest and selects its colour and key
	 * letter. solveId is the label that markup writes into solve grids.
	 */
	class worm {
		public Point body[]=null;
		public Point bodyOld[]=null;
		Color wColor;
		int bLen = 0;
		public int index, solveId;

		worm(int n,int x,int y) {
			index = n;
			body = new Point[maxLen];
			wColor = wormCols[n];
			bLen = 0;
			addUnit(x,y);
		}
		
		String hexChar(int i) { return Integer.toHexString(i).toLowerCase(); }
		
		/**
		 * Text form: head as two hex digits, then one letter per step between adjacent units, then
		 * X. Example: units (2,1), (3,1), (3,2) give "21ESX".
		 */
		String getEnc() {
			StringBuffer sb = new StringBuffer(""+hexChar(body[0].x)+hexChar(body[0].y));
			for(int u = 1; u < bLen; u++){
				int lastX = body[u-1].x;
				int lastY = body[u-1].y;
				if(body[u].x == (lastX-1))
					sb.append("W");
				else if(body[u].x == (lastX+1))
					sb.append("E");
				else if(body[u].y == (lastY-1))
					sb.append("N");
				else if(body[u].y == (lastY+1))
					sb.append("S");
			}
			sb.append("X");
			return sb.toString();
		}
		
		/**
		 * Byte form: the head packed as x*16+y, then the unit count, then two-bit move codes, four
		 * per byte with the first in the top bits. Any step that is not west, east or south is
		 * written as UU. Example: bLen=6 has 5 moves and needs 3+(6-2)/4 = 4 bytes.
		 */
		byte[] getByteEnc() {
			byte[] bArray = new byte[3 + (bLen-2)/4];
			bArray[0] = (byte)(body[0].x*16+body[0].y);
			bArray[1] = (byte)bLen;
			for(int u = 0; u < (bLen-1); u++){
				int lastX = body[u].x;
				int lastY = body[u].y;
				int bCode = UU;						// going direction UP is assumed!
				if(body[u+1].x == (lastX-1))
					bCode = LL;						// move WEST = LEFT
				else if(body[u+1].x == (lastX+1))
					bCode = RR;						// move EAST = RIGHT
				else if(body[u+1].y == (lastY+1))
					bCode = DD;						// move SOUTH = DOWN
				int iA = 2+u/4;						// headX/headY, len, then four moves per byte
				int iB = u%4;
				if(iB == 0)
					bArray[iA] |= (bCode<<6);
				if(iB == 1)
					bArray[iA] |= (bCode<<4);
				if(iB == 2)
					bArray[iA] |= (bCode<<2);
				if(iB == 3)
					bArray[iA] |= bCode;
			}
			return bArray;
		}

		/**
		 * Units are appended or removed at the tail by moving bLen; growing past the array's
		 * capacity throws ArrayIndexOutOfBoundsException.
		 */
		void addUnit(int x,int y) { body[bLen++] = new Point(x,y); }
		void addUnit(Point p) { body[bLen++] = new Point(p); }
		void extendTail(Point p) { body[bLen++] = new Point(p); }
		void removeTail() { --bLen; }
		/**
		 * Shifts every unit up one slot to make room for a new head.
		 */
		void extendHead(Point p) {
			for(int i = bLen; i > 0; i--)
				body[i] = body[i-1];
			body[0] = new Point(p);
			bLen++;
		}
		void removeHead() {
			for(int i = 1; i < bLen; i++)
				body[i-1] = body[i];
			bLen--;
		}
		void repos(Point pSrc,Point pDest) { pDest.x = pSrc.x; pDest.y = pSrc.y; }
		/**
		 * Moves the worm one cell by copying each unit's coordinates into the next unit's Point,
		 * working from the far end toward the dragged end, and then copying newEnd into the
		 * dragged end. Point objects are updated in place, so a held reference to an end follows
		 * it.
		 */
		void drag(Point oldEnd, Point newEnd) {	// contains check old for end-match
			if(isHead(oldEnd)) {	// particular drag end
				for(int i = bLen-1; i > 0; i--)
					repos(body[i-1],body[i]);
				repos(newEnd,body[0]);		// head end
			}
			else if(isTail(oldEnd)) {	// particular drag end
				for(int i = 0; i < bLen-1; i++) 
					repos(body[i+1],body[i]);
				repos(newEnd,body[bLen-1]);	// tail end
			}
		}
		boolean isHead(Point p) { return body[0].equals(p); }
		boolean isTail(Point p) { return body[bLen-1].equals(p); }
		/**
		 * The label tells addMove which end is moving, so moving the other end, or another worm,
		 * starts a new wriggle.
		 */
		String getLabel(Point p) {
			if(body[0].equals(p))
				return ""+wormKey[index]+":";
			else if(body[bLen-1].equals(p))
				return ""+wormKey[index]+"T:";
			return null;
		}
		Point getHead() { return body[0]; }
		Point getTail() { return body[bLen-1]; }
		Point getEnd(Point p) {
			if(body[0].equals(p))
				return body[0];
			if(body[bLen-1].equals(p))
				return body[bLen-1];
			return null;
		}
		Point getOtherEnd(Point p) {
			if(body[0].equals(p))
				return body[bLen-1];
			if(body[bLen-1].equals(p))
				return body[0];
			return null;
		}
		/**
		 * Returns the direction code when newP is exactly one orthogonal step from oldP, else -1;
		 * y grows downward, so dy=-1 is UU.
		 */
		int validate(Point oldP,Point newP) {
			int between = -1;
			int dx = newP.x - oldP.x, dy = newP.y - oldP.y;
			if(dx == 0 && dy == -1)
				between = UU;
			else if(dx == 0 && dy == 1)
				between = DD;
			else if(dy == 0 && dx == -1)
				between = LL;
			else if(dy == 0 && dx == 1)
				between = RR;
			return between;
		}
		/**
		 * False when any unit lies in the bottom row, the row reserved for the spare worm.
		 */
		boolean onMainGrid() {
			for(int i = 0; i < bLen; i++)
				if(body[i].y >= rows-1)
					return false;
			return true;
		}
		
	/**
	 * Each unit is a circle inset by sw, and for every unit after the head a second circle half a
	 * square back toward the previous unit joins the two. The edit worm gets black outlines. The
	 * head gets two eyes a quarter square off its centre, white with smaller black pupils.
	 */
	void drawWorm(Graphics g) {
		final int lw = sqsz/10;	// bow-tie width
		final int sw = sqsz/10;
		final int ew = sqsz*4/11;
		int lastx = 0, lasty = 0;
		int halfSq = sqsz/2;
		int quarterSq = sqsz/4;
		wColor = wormCols[index];
		boolean drawOutline = false;
		
		if(this == nest.editWorm)
			drawOutline = true;

		g.setColor(wColor);
		for(int i = 0; i < bLen; i++){
			int x = body[i].x;
			int y = body[i].y;
			if(i>0) {
				if(lastx < x)
					myDrawOval(g,wColor,lw,sqsz*x-halfSq,sqsz*y,sqsz,sqsz,drawOutline);
				if(lastx > x)
					myDrawOval(g,wColor,lw,sqsz*x+halfSq,sqsz*y,sqsz,sqsz,drawOutline);
				if(lasty < y)
					myDrawOval(g,wColor,lw,sqsz*x,sqsz*y-halfSq,sqsz,sqsz,drawOutline);
				if(lasty > y)
					myDrawOval(g,wColor,lw,sqsz*x,sqsz*y+halfSq,sqsz,sqsz,drawOutline);
			}
			myDrawOval(g,wColor,sw,sqsz*x,sqsz*y,sqsz,sqsz,drawOutline);
			if(i == 0 && bLen > 1) {	// EYES OPEN
				// The eyes face away from body[1], so a worm of one unit has none.
				int eyNx = body[i+1].x, eyNy = body[i+1].y;
				int eye1DX = 0, eye1DY = 0;
				int eye2DX = 0, eye2DY = 0;
				// The body lies to the west, so both eyes shift east; the other three cases mirror
				// this for each neighbour direction.
				if(eyNx < x) {
					eye1DX = quarterSq;
					eye1DY = -quarterSq;
					eye2DX = quarterSq;
					eye2DY = quarterSq;
				}
				if(eyNx > x) {
					eye1DX = -quarterSq;
					eye1DY = -quarterSq;
					eye2DX = -quarterSq;
					eye2DY = quarterSq;
				}
				if(eyNy < y) {
					eye1DX = -quarterSq;
					eye1DY = quarterSq;
					eye2DX = quarterSq;
					eye2DY = quarterSq;
				}
				if(eyNy > y) {
					eye1DX = -quarterSq;
					eye1DY = -quarterSq;
					eye2DX = quarterSq;
					eye2DY = -quarterSq;
				}
				myDrawOval(g,Color.white,ew,sqsz*x+eye1DX,sqsz*y+eye1DY,sqsz,sqsz,false);
				myDrawOval(g,Color.white,ew,sqsz*x+eye2DX,sqsz*y+eye2DY,sqsz,sqsz,false);
				myDrawOval(g,Color.black,ew+ew/6,sqsz*x+eye1DX,sqsz*y+eye1DY,sqsz,sqsz,false);
				myDrawOval(g,Color.black,ew+ew/6,sqsz*x+eye2DX,sqsz*y+eye2DY,sqsz,sqsz,false);
			}
			lastx=x;
			lasty=y;
		}
	}

		boolean contains(Point p) {
			for(int i = 0; i < bLen; i++)
				if(body[i].equals(p))
					return true;
			return false;
		}
		
		void setSolveId(int id) { solveId = id; }
		
		/**
		 * ORs solveId and the unit's shape code into board at each unit's cell, giving the grid
		 * that state.getKey reads.
		 */
		void markup(int[][] board) {
			int b = 0;
			Point prev = null, curr = null, next = null;
			for(int j = 0; j < bLen; j++){
				prev=curr;
				curr=body[j];
				next=null;
				if(j != bLen-1)
					next=body[j+1];
				int x = body[j].x;
				b=getShapeCode(prev,curr,next);
				board[body[j].y][x] |= solveId|b;
			}
		}

		/**
		 * A middle unit becomes a straight mark with its axis or a bare corner mark. An end unit
		 * becomes W_END plus the direction toward its neighbour. Example: a tail whose previous
		 * unit lies to the west gets W_END|W_W, and a head whose next unit lies east gets
		 * W_END|W_E.
		 */
		int getShapeCode(Point prev,Point curr,Point next) {
			if( (prev != null) && (next != null) ) {
				int i = ((curr.x-prev.x) == 0) ? 0 : 1;
				int n = ((next.x-curr.x) == 0) ? 0 : 1;
				if((i == 1) && (n == 1))
					return W_EW|W_STR;
				if((i == 0) && (n == 0))
					return W_NS|W_STR;
				return W_COR;
			}
			int b=W_END;
			if(next == null) {
				if(prev.x < curr.x)
					b|=W_W;
				if(prev.x > curr.x)
					b|=W_E;
				if(prev.y < curr.y)
					b|=W_N;
				if(prev.y > curr.y)
					b|=W_S;
			}
			if(prev == null) {
				if(curr.x < next.x)
					b|=W_E;
				if(curr.x > next.x)
					b|=W_W;
				if(curr.y < next.y)
					b|=W_S;
				if(curr.y > next.y)
					b|=W_N;
			}
			return b;
		}
	}

	/**
	 * Records moves as labelled runs such as "B:RRD/RT:L", counting wriggles as runs and inches as
	 * single steps. getState writes "label#wriggles#inches#sequence", and the string constructor
	 * reads that form back or takes a string without '#' as a bare sequence.
	 */
	class moveBuffer {
		StringBuffer moveSeq=null;
		String curLabel=null;
		int inchCount = 0, wriggleCount=0;
		moveBuffer() { moveSeq = new StringBuffer(); }
		moveBuffer(String s) {
			String[] sArr = s.split("#");
			if(sArr.length == 0)
				moveSeq = new StringBuffer();
			else if(sArr.length == 1)
				moveSeq = new StringBuffer(s);
			else if(sArr.length == 4) {
				curLabel = sArr[0];
				wriggleCount = Integer.valueOf(sArr[1]);
				inchCount = Integer.valueOf(sArr[2]);
				moveSeq = new StringBuffer(sArr[3]);
			}
			else
				System.out.println("ERR:03");
		}

		/**
		 * Gets the label from the held end after the move; a label unlike the last one opens a new
		 * run and adds a wriggle, and every call adds an inch. Example: R, R, D on the first
		 * worm's head gives "B:RRD", one wriggle and three inches.
		 */
		void addMove(worm w,int dir) {
			String ln = w.getLabel(nest.curEnd);
			if(ln.equals(curLabel) == false) {
				if(moveSeq.length() > 0)
					moveSeq.append("/");
				moveSeq.append(ln);
				curLabel = ln;
				wriggleCount++;
			}
			inchCount++;
			moveSeq.append(step[dir]);
		}
		
		public String toString() { return moveSeq.toString(); }
		
		// this is how to save a state for time-travel:
		public String getState() {
			if(curLabel == null)
				return moveSeq.toString();
			return curLabel + "#" + wriggleCount + "#" + inchCount + "#" + moveSeq.toString();
		}
	}
	
	/**
	 * Worms in index order plus the held end, spare worm, edit worm, pending edit click and move
	 * history. Several methods act on the outer nest field rather than on this, so they are called
	 * on the current nest.
	 */
	class wormNest extends Vector {
		Point curEnd=null;
		worm tmpW = null, curWorm=null, editWorm=null;
		Point lastEditClick = null;
		moveBuffer moveBuff = new moveBuffer();

		private static final long	serialVersionUID = (1);
		
		void add(Point[] nWorm) { super.add(nWorm); }
		
		void removeWorm(worm delW) {
			nest.removeElement(delW);
			nest.deFocus();
			nest.rebase();		// new worm indices
		}

		void deFocus() { curWorm=null; curEnd = null; editWorm=null; }
		/**
		 * Also drops the spare worm and starts an empty move history.
		 */
		void flush() { deFocus(); tmpW = null; moveBuff = new moveBuffer(); }
		
		/**
		 * Makes each worm's index equal its vector position, which colours, labels and the 'b' key
		 * swap rely on.
		 */
		void rebase() {
			for(int i = 0; i < nest.size(); i++) {
				worm w = (worm)nest.elementAt(i);
				w.index = i;
			}
		}
		
		Point getBlueHead() { return ((worm)nest.elementAt(0)).getHead(); }
		
		/**
		 * Returns the first worm in index order whose body covers p, or null.
		 */
		worm contains(Point p) {
			for(int wnum = 0; wnum < size(); wnum++) {
				worm w = (worm)elementAt(wnum);
				if(w.contains(p))
					return w;
			}
			return null;
		}
		
		void drag(Point p,int dir) {
			if(curWorm==null || curEnd==null)
				return;
			curWorm.drag(curEnd,p);
			moveBuff.addMove(curWorm,dir);
		}

		String getMoves() { return moveBuff.toString(); }
		void setMoves(String s) { moveBuff = new moveBuffer(s); }
		String getMovesState() { return moveBuff.getState(); }
		
		/**
		 * Holds an end only when p is a head or tail. On a middle cell curWorm becomes null while
		 * curEnd keeps its old value. For a one-unit worm head and tail are the same Point.
		 */
		worm pickUp(Point p) {	// check player ends are being selected
			worm thisW = null;
			curWorm=null;
			thisW = contains(p);
			if(thisW == null)
				return null;
			Point hd = thisW.getHead();
			Point tl = thisW.getTail();
			if(p.equals(hd)) {
				curEnd = hd;
				curWorm = thisW;
			}
			if(p.equals(tl)) {
				curEnd = tl;
				curWorm = thisW;
			}
			return curWorm;
		}
		/**
		 * Takes p only when it is the current worm's head or tail, so curWorm must be set first;
		 * otherwise curEnd is unchanged.
		 */
		void setEnd(Point p) {
			if(curWorm.getHead().equals(p))
				curEnd = p;
			if(curWorm.getTail().equals(p))
				curEnd = p;
		}
		void makeCurrent(Point p) {
			curWorm = nest.contains(p);
			setEnd(p);
		}
		String strEncode() {	// string of worms
			StringBuffer sb = new StringBuffer();
			for(int w = 0; w < nest.size(); w++) {
				worm w1 = (worm)nest.elementAt(w);
				sb.append(w1.getEnc());
			}
			return sb.toString();
		}

		/**
		 * Walks backward so removals do not shift worms not yet visited, drops worms on the bottom
		 * row or shorter than two units, then renumbers.
		 */
		void tidy() {
			deFocus();				// boot off hook
			for(int w = nest.size()-1; w >= 0; w--) {
				worm w1 = (worm)nest.elementAt(w);
				if(w1.onMainGrid() == false)
					nest.removeElement(w1);
				if(w1.bLen < 2)
					nest.removeElement(w1);
			}
			nest.rebase();
		}

		/**
		 * The first worm gets id 0, and the others get one id per distinct body length, numbered
		 * from 1 in order of first appearance. Example: lengths 5, 3, 4, 3 give ids 0, 1, 2, 1.
		 */
		void setSolveIds() {
			int slen[] = new int[16];
			int snum = 0;
			for(int ww = 0; ww < nest.size(); ww++) {
				worm w = (worm)nest.elementAt(ww);
				if(ww == 0) {
					w.setSolveId(0);	// worm-1 is always layer-zero worm
					continue;
				}
				int k;
				for(k = 0; k < snum; k++)
					if(slen[k] == w.bLen)
						break;
				if(k == snum)
					snum++;
				slen[k] = w.bLen;
				w.setSolveId(k+1);	// ought to check if k+1 > 15
			}
		}

		/**
		 * Two presses on the same cell toggle the edit worm to the current worm, and a press on
		 * another cell clears it and starts a new pair. pickUp leaves curWorm null for middle
		 * cells, so only an end cell can select a worm.
		 */
		void registerEditClick(Point p) {
			if(lastEditClick == null)
				lastEditClick = p;
			else if(lastEditClick.equals(p)) {
				if(editWorm == null)
					editWorm = curWorm;
				else
					editWorm = null;
				lastEditClick = null;
			}
			else {
				editWorm = null;
				lastEditClick = p;
			}
		}
	}
	
	/**
	 * A worm end, stored as its cell, that was moving when a state was reached, together with the
	 * move history and counts taken from the outer nest's move buffer at that moment.
	 */
	class activeEnd extends Point {
		private static final long	serialVersionUID = (1);
		String mSeq;
		int icount, mcount;
		activeEnd(state owner,wormNest nest) {
			super(nest.curEnd);
			mSeq = wrig09c.this.nest.moveBuff.getState();
			icount = wrig09c.this.nest.moveBuff.inchCount;
			mcount = wrig09c.this.nest.moveBuff.wriggleCount;
		}
		void update(moveBuffer mb) {
			System.out.println("AE: update: [" + mcount + "/" + icount + "] => [" + mb.wriggleCount + "/" + mb.inchCount + "]");
			mSeq = mb.getState();
			icount = mb.inchCount;
			mcount = mb.wriggleCount;
		}
	}
	
	class activeEndList extends Vector {
		private static final long	serialVersionUID = (1);

		activeEnd findActiveEnd(Point p) {
			for(int idx = 0; idx < size(); idx++) {
				activeEnd ae = (activeEnd)elementAt(idx);
				if(ae.equals(p))
					return ae;
			}
			return null;
		}
	}
	
	/**
	 * Snapshot of a layout at search depth level. stateGrid gives the merge key, stateEnc the text
	 * form, and byteEnc the compact form that reloadX rebuilds from. aeList holds the ends that
	 * reached the layout, and bestAE is the one with the fewest inches. The root at level 0 has
	 * none.
	 */
	class state {
		state prev;
		int level, stateGrid[][];
		String stateEnc;
		byte[] byteEnc;
		boolean solved=false;
		activeEnd bestAE;
		activeEndList aeList;

		state(wormNest nest,int lev,state old) {
			level = lev;
			StringBuffer sb = new StringBuffer();
			stateGrid = new int[rows][cols];
			for(int ww = 0; ww < nest.size(); ww++) {
				worm w = (worm)nest.elementAt(ww);
				w.markup(stateGrid);
				sb.append(w.getEnc());
			}
			stateEnc = sb.toString();
			byteEnc = encodeWorms();
			if(level == 0)
				dumpGrid();
			aeList = new activeEndList();
			if(level > 0) {
				activeEnd ae = new activeEnd(this,nest);
				aeList.add(ae);
				bestAE = ae;
			}
		}
		
		activeEnd findAE(Point p) {
			return aeList.findActiveEnd(p);
		}

		/**
		 * The new end replaces bestAE only with strictly fewer inches, so ties keep the earlier
		 * path.
		 */
		void addAE(wormNest nest) {
			activeEnd ae = new activeEnd(this,nest);
			aeList.add(ae);
			if(aeList.size() > nest.size()*2)
				System.out.println("ERR:55");
			if(ae.icount < bestAE.icount) {
				System.out.println("Updating bestAE: " + ae.mSeq);
				bestAE = ae;
			}
		}
		
		boolean updateAE(activeEnd ae,wormNest nest) {
			// Compares the current path's inches against the state's best count, so an end is
			// rewritten only when it beats every known path to this layout.
			if(nest.moveBuff.inchCount >= bestAE.icount)
				return false;
			ae.update(wrig09c.this.nest.moveBuff);
			bestAE = ae;
			return true;
		}
		
		/**
		 * Prints one shape symbol per cell followed by each cell's low byte; the constructor calls
		 * it for the root state only.
		 */
		void dumpGrid() {
			for(int y = 0; y < rows; y++) {
				StringBuffer sb = new StringBuffer();
				for(int x = 0; x < cols; x++){
					if((stateGrid[y][x]&W_ALL) == 0)	sb.append(".");
					if((stateGrid[y][x]&W_ALL) == (W_NS|W_STR))	sb.append("|");
					if((stateGrid[y][x]&W_ALL) == (W_EW|W_STR))	sb.append("-");
					if((stateGrid[y][x]&W_ALL) == W_COR)sb.append("+");
					
					if((stateGrid[y][x]&W_ALL) == (W_N|W_END))	sb.append("v");
					if((stateGrid[y][x]&W_ALL) == (W_S|W_END))	sb.append("^");
					if((stateGrid[y][x]&W_ALL) == (W_E|W_END))	sb.append("<");
					if((stateGrid[y][x]&W_ALL) == (W_W|W_END))	sb.append(">");
				}
				StringBuffer kb = new StringBuffer();
				for(int x = 0; x < cols; x++)
					kb.append(""+(stateGrid[y][x]&0xff));
				System.out.println(sb.toString() + " " + kb.toString());
			}
		}
		
		/**
		 * Writes "#" before every cell and the cell value only when non-zero, so each position
		 * keeps its place. Two layouts share a key when every cell has the same solveId and shape
		 * bits.
		 */
		String getKey() {
			StringBuffer kb = new StringBuffer();
			for(int y = 0; y < rows; y++) 
				for(int x = 0; x < cols; x++) {
					kb.append("#");	// split char
					if(stateGrid[y][x] > 0)
						kb.append(stateGrid[y][x]);
			}
			return kb.toString();
		}

		/**
		 * Replaces the outer nest with worms decoded from byteEnc. A head byte gives x from the
		 * high nibble and y from the low one, the next byte the unit count, then two-bit moves are
		 * applied top bits first until the count runs out. Example: bytes 0x21, 3, 0x60 give
		 * (2,1), (3,1), (3,2). The move history then comes from the end at AEpoint, else bestAE.
		 */
		private void reloadX(Point AEpoint) {
			nest = new wormNest();
			worm w = null;
			int len = 0;
			int wi = 0;
			Point head = null;
			for(int i = 0; i < byteEnc.length; i++) {
				byte b = byteEnc[i];
				if(w == null) {					// no current worm-head
					// Masking after the shift undoes sign extension when x is 8 or more.
					int xx = (b>>4)&0x0f;
					int yy = b&0x0f;
					head = new Point(xx,yy);
					w = new worm(wi,xx,yy);
					len = byteEnc[++i];
					len--;
				}
				else {
					byte b1 = (byte)( b&0x03);
					byte b2 = (byte)((b>>2)&0x03);
					byte b3 = (byte)((b>>4)&0x03);
					byte b4 = (byte)((b>>6)&0x03);
					if(len > 0) {
						addSeg(head,w,b4);
						len--;
					}
					if(len > 0) {
						addSeg(head,w,b3);
						len--;
					}
					if(len > 0) {
						addSeg(head,w,b2);
						len--;
					}
					if(len > 0) {
						addSeg(head,w,b1);
						len--;
					}
					if(len == 0) {
						nest.add(w);
						w = null;
						wi++;
					}
				}
			}
			nest.setSolveIds();
			activeEnd ae = null;
			if(AEpoint != null)
				ae = findAE(AEpoint);
			if(ae != null)
				nest.setMoves(ae.mSeq);
			else if(bestAE != null)
				nest.setMoves(bestAE.mSeq);
			else
				nest.setMoves("");
				
		}

		String getBestMoves() { return (bestAE!=null) ? bestAE.mSeq : ""; }
		
		/**
		 * Tests the current nest rather than stateGrid, so it is meaningful only right after the
		 * state is built from that nest.
		 */
		boolean newSolve() {
			return (nest.contains(exitHere) != null);
		}

		byte[] encodeWorms() {
			Vector wormEncBytes = new Vector();
			int byteTot = 0;
			for(int ww = 0; ww < nest.size(); ww++) {
				worm w = (worm)nest.elementAt(ww);
				byte[] wormEnc = w.getByteEnc();
				wormEncBytes.add(wormEnc);
				byteTot += wormEnc.length;
			}
			byte[] bArray = new byte[byteTot];
			int idx = 0;
			for(int ii = 0; ii < wormEncBytes.size(); ii++) {
				byte wormEnc[] = (byte[])wormEncBytes.elementAt(ii);
				for(int jj = 0; jj < wormEnc.length; jj++)
					bArray[idx++] = wormEnc[jj];
			}
			return bArray;
		}
	}

	/**
	 * States first reached at one wriggle depth, the search level they are filed under.
	 */
	class stateGroup extends Vector {
		private static final long	serialVersionUID = (1);
		int depth;
		state solvedState = null;
		stateGroup(int lev) {
			depth = lev;
		}
		boolean isSolved() { return (solvedState != null); }
		String getSoln() {
			if(isSolved() == false)
				return null;
			return solvedState.getBestMoves();
		}
		// keeps only the shortest solution found in this group
		void recordSolve(state s) {
			// Compares the length in characters of the best move strings, labels included, not
			// inch counts.
			if(solvedState != null) {
				String c2 = s.getBestMoves();
				String c1 = solvedState.getBestMoves();
				if(c2.length() >= c1.length())
					return;
			}
			System.out.println("SOLN: " + s.getBestMoves());
			// Any group that records a solution becomes solvedSG, which is how goSolve knows the
			// search succeeded.
			solvedSG = this;
			solvedState = s;
		}
		boolean add(state s) { super.add(s); return true; }
	}
	
	class stateTree extends Vector {
		private static final long	serialVersionUID = (1);
		int totalStates = 0;
		void add(stateGroup sg,int dep) {
			sg.depth=dep;
			super.add(sg);
		}
		/**
		 * Sums the sizes of every group after the root into totalStates. Example: groups of sizes
		 * 1, 12 and 30 give "[12/30+](42)".
		 */
		String getInfo() {
			totalStates = 0;
			StringBuffer sb = new StringBuffer("[");
			for(int ss = 1; ss < size(); ss++) {	// ignoring root (size:1)
				stateGroup sg = (stateGroup)elementAt(ss);
				if(ss > 1)
					sb.append("/");
				sb.append(sg.size());
				totalStates += sg.size();
			}
			sb.append("+](" + totalStates + ")");
			return sb.toString();
		}
	}

}
