/*
 * Implements an AWT canvas for a grid puzzle of sliding worms, with a play mode and a design mode.
 * loadPuzz parses a compact string into the puzz grid and the wormSet vector, and encodePuzz
 * writes the same format back. The string holds two size digits, then worms as a start cell plus
 * N/E/S/W steps closed by X, then B black cells and b highlighted cells. Mouse presses pick up a
 * worm by an end, and mouseDrag moves it one orthogonal cell at a time, snake-like; in design mode
 * presses also toggle black cells and select a worm to grow or shrink, and keys delete or reorder
 * it. update redraws everything through an off-screen image using the cell size and offsets from
 * calcSqSz, and the bottom two rows form a staging strip outside the puzzle proper.
 */
package bridaVel;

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
import java.util.Vector;

import renvoLix.designPuzz;
import renvoLix.dragPuzz;
import renvoLix.keyPuzz;
import renvoLix.popUpMessage;
import renvoLix.solvePuzz;
import renvoLix.stdPuzz;

/**
 * Holds both the puzzle state and its view; the input handlers change the grid and worms, then
 * call repaint so update redraws from that state.
 */
public class ixraRix 
    extends Canvas 
    implements stdPuzz, dragPuzz, designPuzz, keyPuzz, solvePuzz {

    private static final long serialVersionUID = 1L;
    private String        titleStr;
    private String        encStr;
    /**
     * Constructor values that reinit restores.
     */
    private String        oTitleStr;
    private String        oEncStr;
    /**
     * Snapshot taken on entering design mode; restart in design mode reloads from it instead of
     * encStr.
     */
    private String        dEncStr;
    /**
     * Cell states indexed [row][column]: -1 empty, 15 black (blocks every worm), any other
     * non-negative value a highlighted cell that in play mode only the worm with that index may
     * enter.
     */
    private int           puzz[][];
    private Image         offScrImg;
    /**
     * Side of one cell in pixels, set by calcSqSz; zero means the canvas is too small and update
     * draws nothing.
     */
    private int           sqsz;
    private int           rows;
    private int           cols;
    private int           ex,ey; // Offset of the board within the canvas
    /**
     * Capacity of each worm's body array; a worm cannot hold more cells than this.
     */
    private int           maxLen;
    /**
     * Latched by checkForWin so the win message pops once, until restart clears it.
     */
    private boolean       haveWon = false;
    private boolean       dMode = false;

    public void setSoln(String soln) {
    }
    
    /**
     * Indexed directly by worm index in the worm constructor and in drawWorm, so worm indexes must
     * stay below 15.
     */
    Color wormCols[]= { Color.blue, Color.red, Color.green, 
			Color.yellow, Color.magenta, Color.cyan, 
			Color.orange, Color.pink,
			Color.red, Color.green, 
			Color.yellow, Color.magenta, Color.cyan, 
			Color.orange, Color.pink
    };

    /**
     * Pale tints for highlighted cells, chosen by cell value modulo 7; e.g. value 9 uses entry 2.
     */
    Color halfCols[]= { new Color(0x9999ff), new Color(0xff9999), 
			new Color(0x99ff99),
			new Color(0xffff99), new Color(0xff9999), 
			new Color(0x99ff99), new Color(0xffff99),
    };

    Dimension curDim;
    /**
     * The live end Point of curWorm being dragged (the object inside its body array), or null when
     * no drag is active; mouseDrag does nothing while it is null.
     */
    Point curEnd = null;
    /**
     * First press of the design-mode two-press selection: the cell and the worm it hit.
     */
    Point flagP = null;
    /**
     * Staging worm offered in design mode on the bottom row; once it is dragged wholly onto the
     * main grid another one is added.
     */
    worm  tmpW = null;
    worm  flagW = null;
    worm  curWorm = null;
    /**
     * Worm selected for editing in design mode, drawn with a black outline; dragging its ends
     * grows or shrinks it.
     */
    worm  editWorm = null;
    /**
     * All worms; each worm's index must equal its position here, which rebaseWormSet restores
     * after removals.
     */
    Vector wormSet;

    public ixraRix() {
	// Default sample: a 4x4 grid whose encoding begins a worm at cell (1,2).
	this("sample", "4412WNNEEESSW11WSSEEENNW");
    }

    public ixraRix(String t, String enc) {
	titleStr = t;
	encStr = enc;
	oTitleStr = t;
	oEncStr = enc;
	setBackground(Color.white);
	setForeground(Color.black);
	// Must run before any paint or input, since both dereference puzz and wormSet.
	loadPuzz();
    }

    // Tell the world...

    public String puzzType()        { return("Wriggle-TJ");}; 
    public String puzzAbout()       { return("Wriggle-TJ Version 1.2"); }; 
    public String puzzConcept()     { return(null); }; 
    public String puzzCopyRight()   { return(null); }; 
    public boolean  wantNEWS()      { return(false); }; 
    public boolean  animated()      { return(false); }; 
    public Dimension prefSize()     { return(new Dimension(500,500)); };
    public boolean  resizeOK()      { return(true); }; 
    public String title()           { return(titleStr); }; 

    public boolean setSeq(String seq)          { return(false); };
    public String  getSeq()                    { return(null); };
    public int     solnCount()                 { return(0); };
    
    public Panel getRules() {
	Panel p = new Panel();
	TextArea ta = new TextArea("", 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
	ta.append("TBD");
	p.add(ta);
	return p;
    }

    public Canvas getCanvas() { return this; };

    public void    returnFocus()               { requestFocus(); };

    public void abort() { }

    /**
     * dEncStr is reset too, so a design-mode restart also returns to the constructor's puzzle.
     */
    public void reinit() {
	encStr = oEncStr;
	dEncStr = oEncStr;
	titleStr = oTitleStr;
	restart();
    }

    /**
     * In design mode this reloads the snapshot saved by designMode, then re-adds the staging worm,
     * because tidyUpAndSaveState keeps it out of the encoding.
     */
    public void restart() {
	haveWon = false;
	if (dMode) encStr = dEncStr;
	loadPuzz(); // Reinit
	if (dMode) { editWorm = null; addTmpWorm(); }
	repaint();
    }

	    /**
	     * Moves the picked end of curWorm one cell toward the pointer. Checks run in order:
	     * pointer on the board, a different cell, not black, in play mode not another worm's
	     * highlight, an orthogonal neighbour of the end, then occupancy. validate rejects fast
	     * drags that skip cells, so moves happen cell by cell.
	     */
	    public void mouseDrag(int X, int Y) {
			Point p;
			if (curEnd == null)
				return;
			// Convert canvas pixels to board pixels, then to a cell; e.g. with ex=108 and sqsz=71,
			// X=250 gives column 142/71 = 2.
			X -= ex;
			Y -= ey;
			if (X < 0 || Y < 0 || X >= (cols * sqsz) || Y >= (rows * sqsz))
				return;
			p = new Point(X / sqsz, Y / sqsz);

			if (curEnd.equals(p))
				return;
			if (puzz[p.y][p.x] == 15)
				return; // Black square...
			if (!dMode && puzz[p.y][p.x] >= 0 && curWorm.index != puzz[p.y][p.x])
				return;

			if (!curWorm.validate(curEnd, p))
				return;
			// Find which worm, if any, already covers the target cell; w stays null when none
			// does.
			worm w = null;
			for (int i = 0; i < wormSet.size(); i++) {
				w = (worm) wormSet.elementAt(i);
				if (w.contains(p))
					break;
				w = null;
			}
			// Growing or shrinking the selected worm: stepping onto its own body drops the dragged
			// end, stepping onto a free cell adds one, and any other worm blocks the move.
			if (dMode && editWorm != null) { // Edit mode - and we are dragging the end
														// of an existing worm
				if (editWorm != null) {
					if (w != null && w != curWorm)
						return;
					if (curWorm.isHead(curEnd)) {
						if (curWorm.contains(p)) {
							curWorm.removeHead();
						} else {
							curWorm.extendHead(p);
						}
						// After extendHead, p is body[0], so curEnd follows the new end; after
						// removeHead it is the new end only if p was the next cell in, otherwise
						// curEnd becomes null and the drag stops.
						curEnd = curWorm.getEnd(p);
					} else {
						if (curWorm.contains(p)) {
							curWorm.removeTail();
						} else {
							curWorm.extendTail(p);
						}
						curEnd = curWorm.getEnd(p);
					}
					repaint();
				}
			} else { // Play mode or not editting
				if (w != null)
					return; // Already occupied...
				// Snake move: the dragged end steps into p and every other cell shifts one place,
				// so the far end gives up its cell.
				curWorm.drag(curEnd, p);
				curEnd = curWorm.getEnd(p);
				// Once the staging worm has left the bottom two rows entirely, a fresh staging
				// worm is offered.
				if (dMode && curWorm.equals(tmpW) && tmpW.onMainGrid()) {
					addTmpWorm();
				}
				repaint();
				if (!dMode) checkForWin();
			}
		}

	    /**
	     * A press picks up a worm by one of its ends; a release only ends the drag. In design mode
	     * a press also toggles black squares on empty cells and runs the two-press selection of
	     * editWorm.
	     */
	    public void mouseClick(boolean released, int X, int Y) {
			worm w;
			Point p;

			X -= ex;
			Y -= ey;
			if (X < 0 || Y < 0 || X >= (cols * sqsz) || Y >= (rows * sqsz))
				return;
			p = new Point(X / sqsz, Y / sqsz);

			// A selected worm shrunk to one cell is deleted on release, and later worms are
			// renumbered so colours and highlight rules follow their new positions.
			if (released && dMode && editWorm != null && editWorm.bLen == 1) {
				// Remove a worm which has been reduced to one point...
				wormSet.removeElement(editWorm);
				curWorm = null;
				editWorm = null;
				rebaseWormSet();
				repaint();
			}
			// Any release or new press ends the previous drag.
			curEnd = null;
			curWorm = null;
			if (released)
				return; // Nothing more to do on release...

			w = null;
			Point wp = null; // End point of the worm that was picked
			// The first worm covering the cell wins; wp is its end Point when the cell is an end,
			// else null, so a press on a middle cell gives nothing to drag.
			for (int i = 0; i < wormSet.size(); i++) {
				worm myw = (worm) wormSet.elementAt(i);
				if (myw.contains(p)) {
					w = myw;
					wp = myw.getEnd(p);
				}
				if (w != null)
					break;
			}
			if (!dMode) { // If in play mode and they have not picked up a sane worm, then
								// forget it
				if (wp == null)
					return;
			}
			curWorm = w;
			curEnd = wp;

			if (w == null) {
				flagP = null;
				flagW = null;
				editWorm = null;
			}

			// In design mode the user is able to edit the rules/map
			// - switch black square on/off
			// - edit existing worms (in flip-switchy way)
			if (dMode) { // test for editing

				// Check for switching on/off a black square...
				if (w == null) {
					// Empty cell: toggle between empty and black; highlighted cells are left as
					// they are.
					if (puzz[p.y][p.x] == -1)
						puzz[p.y][p.x] = 15;
					else if (puzz[p.y][p.x] == 15)
						puzz[p.y][p.x] = -1;
				} else { // Not a black square, but we have picked up a worm...
					// A press on another cell or another worm cancels a pending first press.
					if (!p.equals(flagP) || !w.equals(flagW)) {
						// Step one or decoupled
						flagW = null;
						flagP = null;
					}
					// Toggling editWorm needs two presses on the same cell of the same worm: the
					// first only records flagP and flagW and drops a selection of a different
					// worm; the second selects or deselects the worm.
					if (flagP == null) { // Nothing pending edit - set the edit spot for
												// next click
						flagP = p;
						flagW = w;
						if (editWorm != w)
							editWorm = null;
					} else if (p.equals(flagP)) { // Second press in a flip switchy sort of way - edit
												// the worm...
						if (editWorm == w)
							editWorm = null;
						else
							editWorm = w;
						flagW = null;
						flagP = null;
					}
				}
				repaint();
			}
		}

    public void navigate(int dir) { }

    /**
     * Play-mode win: some worm covers (0, rows-1), the lower-left cell of the staging strip, e.g.
     * (0,5) on a grid with 6 rows. The message pops only on the call that first finds the win;
     * later calls return true at once until restart clears haveWon.
     */
    public boolean checkForWin() {
	if (dMode) return(false);
	if (haveWon) return(true);
	for (int i=0; i<wormSet.size(); i++){ 
	    if (((worm) wormSet.elementAt(i)).contains(new Point(0,rows-1))){
		haveWon = true;
		break;
	    }
	}
	if (!haveWon) return(false);
	popMsg("Win!","Congratulations");
	return(true);
    }

    /**
     * Design-mode keys act on editWorm: 'd' deletes it, 'b' moves it to index 0. Returns false in
     * play mode and true otherwise.
     */
    public boolean keyPress(char ch) {
	if (!dMode) return(false);
	if (ch == 'd' && editWorm != null) {
	    wormSet.removeElement(editWorm);
	    flagW = null;
	    editWorm = null;
	    curWorm = null;
	    rebaseWormSet();
	}
	// Swapping indexes with the worm at index 0 also swaps their colours, since drawWorm reads the
	// colour from index.
	if (ch == 'b' && editWorm != null && editWorm.index != 0) {
	    // Bring back to front...
	    for (int i=0; i<wormSet.size(); i++) {
		worm w = (worm) wormSet.elementAt(i);
		if (w.index == 0) {
		    int index = editWorm.index;
		    editWorm.index = 0;
		    w.index = index;
		    // Removing the higher position first keeps position 0 valid, as editWorm.index is
		    // above 0 here; the inserts then put each worm at the other's old place.
		    wormSet.removeElementAt(index);
		    wormSet.removeElementAt(0);
		    wormSet.insertElementAt(editWorm, 0);
		    wormSet.insertElementAt(w, index);
		    repaint();
		    break;
		}
	    }
	}
	repaint();
	return(true);
    }
    
    /**
     * Shows encodePuzz of the current state without tidying, so in design mode the staging worm is
     * included.
     */
    public Panel getSolnInfo() {
        StringBuffer res = new StringBuffer("");
        res.append("Puzz: " + encodePuzz());
		res.append("\nSoln: tbd");
		Panel p = new Panel();
		p.add(new TextArea(res.toString(), 4, 80));
		return(p);
	}


    // Design Interface
    public void playMode() {
	// Staging worms are dropped and the edited layout becomes encStr, so a later restart reloads
	// it. The title subtracts 2 rows for the staging strip.
	dMode = false;
	tidyUpAndSaveState();
	setBackground(Color.white);
	titleStr = "Hand-edit ("+
			      cols + "x" + (rows - 2) + ")";
	repaint();
    }	   
    
    /**
     * Saves the tidied encoding in dEncStr for design-mode restarts, then offers a staging worm.
     */
    public void designMode() {
	dMode = true;
	tidyUpAndSaveState();
	dEncStr = encStr;
	setBackground(Color.lightGray);
	titleStr = "Edit-me ("+
			      cols + "x" + (rows - 2) + ")";
	addTmpWorm();
	repaint();
    }
    
    /**
     * Removes worms touching the bottom two rows, iterating backwards so removals don't skip
     * elements, then renumbers and re-encodes.
     */
    private void tidyUpAndSaveState() {
	editWorm = null;
	tmpW = null;
	flagW = null;
	flagP = null;
	for (int i=wormSet.size()-1; i>=0; i--) {
	    worm w = (worm) wormSet.elementAt(i);
	    if (!w.onMainGrid()) {
		wormSet.removeElement(w);
	    }
	}
	rebaseWormSet();
	encStr = encodePuzz();
    }

    /**
     * Writes cols and rows, then each worm's getEnc text, then 'B'xy for black cells and 'b'xyv
     * for highlighted ones, row by row; e.g. black at (2,1) adds B21 and value 3 at (0,2) adds
     * b023.
     */
    private String encodePuzz() {
	StringBuffer enc = new StringBuffer("" + cols + rows);
	for (int i=0; i<wormSet.size(); i++) {
	    enc.append(((worm)wormSet.elementAt(i)).getEnc());
	}
	for (int y=0; y<rows; y++) {
	    for (int x=0; x<cols; x++) {
		if (puzz[y][x] == 15) {
		    enc.append("B"+x+y);
		} else if (puzz[y][x] >= 0) {
		    enc.append("b"+x+y+puzz[y][x]);
		}
	    }
	}
	return(enc.toString());
    }

    private void rebaseWormSet() {
	for (int i=0; i<wormSet.size(); i++) {
	    ((worm)wormSet.elementAt(i)).index = i;
	}
    }

    /**
     * Two passes over encStr after the size digits. The first counts worm markers up to the first
     * B or b, one per digit pair and one per X, so input where each worm is a pair plus X gives an
     * even count. The second builds worms and cells.
     */
    private boolean loadPuzz() {
	char w, h, ch;
	int maxp=0; //  Length of longest worm...
	int cnt=0;  //  Track worms as you go along
	

	if (encStr == null) return(false);
	w = encStr.charAt(0);
	h = encStr.charAt(1);
	if (!Character.isDigit(w) || !Character.isDigit(h)) return(false);
	cols = Character.digit(w,16);
	rows = Character.digit(h,16);
	// isDigit above admits only 0-9; at least 2 columns and 2 rows are required.
	if (rows > 16 || cols > 16) return(false);
	if (rows < 2 || cols < 2) return(false);

	puzz = new int[rows][cols];
	//	Init grid
	for (int y=0; y<rows; y++) {
	    for (int x=0; x<cols; x++) {
		puzz[y][x] = -1;
	    }
	}
	int len = 0;
	// First pass through to count the number of worms we will need
	int wCnt = 0;
	for (int i=2; i<encStr.length(); i++) {
	    ch = encStr.charAt(i);
	    if (ch == 'B' || ch == 'b') break; // Finished with worms
	    if (ch == 'X') { wCnt++; if (len > maxp) maxp = len; len = 0; }
	    else if (Character.isDigit(ch)) {
		// A worm start must be two digits; a lone digit rejects the string.
		if (!Character.isDigit(encStr.charAt(i+1))) return(false); // Illegal sequence of digits
		wCnt++; i++; if (len > maxp) maxp = len; len = 0;
	    } else len++;
	}
	maxLen = maxp + 1;
	// The larger of 32 and the cell count, e.g. 32 for 4x4 and 48 for 6x8.
	maxLen = Math.max(32, rows * cols);
	if ((wCnt & 1) != 0) return(false); // wCnt should be even
	    
	worm w1 = null;
	wormSet = new Vector();

	int x=0,y=0;
	for (int i=2; i<encStr.length(); i++) {
		ch = encStr.charAt(i);
		if (ch == 'X') {
			wormSet.addElement(w1);
			w1 = null;
		} else if (Character.isDigit(ch)) {
			char ch2 = encStr.charAt(i+1);
			x = Character.digit(ch,16); y = Character.digit(ch2, 16);
			if (w1 == null)
				w1 = new worm(cnt++, x, y);
			i++;
		} else if (ch == 'B') {
			char ch2 = encStr.charAt(i+1);
			char ch3 = encStr.charAt(i+2);
			x = Character.digit(ch2, 16);
			y = Character.digit(ch3, 16);
			puzz[y][x] = 15;
			i += 2;
		} else if (ch == 'b') {
			char ch2 = encStr.charAt(i+1);
			char ch3 = encStr.charAt(i+2);
			char ch4 = encStr.charAt(i+3);
			x = Character.digit(ch2, 16);
			y = Character.digit(ch3, 16);
			puzz[y][x] = Character.digit(ch4,16);
			i += 3;
		} else {
			// Each compass letter moves the cursor one cell (N decreases y) and appends that cell
			// to the open worm; letters with no open worm are ignored.
			if (w1 != null) {
				if (ch == 'W') {
					x--;
					w1.addUnit(x, y);
				} else if (ch == 'E') {
					x++;
					w1.addUnit(x, y);
				} else if (ch == 'S') {
					y++;
					w1.addUnit(x, y);
				} else if (ch == 'N') {
					y--;
					w1.addUnit(x, y);
				}
			}
		}
	}
	// A worm not closed by X is still kept.
	if (w1 != null) {
	    wormSet.addElement(w1);
	    cnt++;
	}
	return(true);
    }

    /**
     * Two-cell staging worm across (0,rows-1) and (1,rows-1), indexed as the last worm.
     */
    private void addTmpWorm(){
	tmpW = new worm(wormSet.size(), 0, rows-1);
	tmpW.addUnit(1, rows-1);
	wormSet.addElement(tmpW);
    }

    /**
     * Climbs the container chain to the enclosing Frame to own the popup; with no Frame nothing is
     * shown.
     */
    private void popMsg(String t, String msg) {
	Container c = getParent();
	while ((c != null) && !(c instanceof Frame)) {
	    c = c.getParent();
	}
	if (c == null) return;
	Panel p = new Panel();
	p.add(new Label(msg));
	new popUpMessage((Frame) c, t, p);
    }

    /**
     * Cell size leaves one spare cell in each dimension, then the board is centred. E.g. 500x500
     * with 4 columns and 6 rows: 500/5=100, 500/7=71, so sqsz=71, ex=(500-284)/2=108,
     * ey=(500-426)/2=37.
     */
    public void calcSqSz() {
	int szX, szY;
	
	szX = curDim.width/(cols+1);
	szY = curDim.height/(rows+1);
	if (szX < szY) sqsz = szX;
	else sqsz = szY;
	ex = (curDim.width - sqsz*cols)/2;
	ey = (curDim.height - sqsz*rows)/2;
    }

    /**
     * Offsets are board-relative and shifted by ex and ey; inset trims each side, so a 66-pixel
     * cell with inset 6 gives a 54-pixel disc. mark adds a black outline.
     */
    public void myDrawOval(Graphics g, Color col, 
			   int inset, int ox, int oy, int w, int h, 
			   boolean mark) {
	if (col != null) g.setColor(col);
	g.drawOval(ex+ox+inset, ey+oy+inset, w-2*inset, h-2*inset);
	g.fillOval(ex+ox+inset, ey+oy+inset, w-2*inset, h-2*inset);
	if (mark) { // Surround in black
	    g.setColor(Color.black);
	    g.drawOval(ex+ox+inset, ey+oy+inset, w-2*inset, h-2*inset);
	    if (col != null) g.setColor(col);
	}
    }

    public void myDrawRect(Graphics g, Color col, 
			   int inset, int ox, int oy, int w, int h) {
	if (col != null) g.setColor(col);
	g.drawRect(ex+ox+inset, ey+oy+inset, w-2*inset, h-2*inset);
	g.fillRect(ex+ox+inset, ey+oy+inset, w-2*inset, h-2*inset);
    }

    /**
     * Double-buffered redraw; the image is recreated only when the canvas size changes. Layers go
     * background, black and highlighted cells, grid lines, then worms in wormSet order, so later
     * worms cover earlier ones.
     */
    public void update(Graphics g) {
	Dimension s = getSize();
	
	if (curDim == null || !curDim.equals(s)) {
	    curDim = s;
	    calcSqSz();
	    offScrImg = null;
	}
	if (sqsz == 0) return;
	if (offScrImg == null) {
	    offScrImg = createImage(curDim.width, curDim.height);
	}
    
	Graphics offScrGraphics = offScrImg.getGraphics();
	offScrGraphics.setColor(getBackground());
	offScrGraphics.fillRect(0,0,curDim.width, curDim.height);

        
	int sqdx;
	sqdx = sqsz/3;
	// Draw board
	for (int y=0; y<rows; y++) {
	    for (int x=0; x<cols; x++) {
		if (puzz[y][x] == 15) { // Black square
		    offScrGraphics.setColor(Color.darkGray);
		    myDrawRect(offScrGraphics, 
			       null, 
			       0,     // No inset for black squares
			       sqsz*x, sqsz*y, 
			       sqsz, sqsz);
		} else if (puzz[y][x] >= 0) { // Highlighted square
		    // Highlighted cells are inset a third of a cell on each side, leaving a small tinted
		    // square.
		    offScrGraphics.setColor(halfCols[puzz[y][x] % halfCols.length]);
		    myDrawRect(offScrGraphics, 
			       null, 
			       sqdx,     // Inset for highlighted squares
			       sqsz*x, sqsz*y, 
			       sqsz, sqsz);
		}
	    }
	}

	offScrGraphics.setColor(Color.black);
	for (int i=0; i<=rows; i++) {
	    offScrGraphics.drawLine(ex,ey+sqsz*i, ex+sqsz*cols, ey+sqsz*i);
	}
	for (int i=0; i<=cols; i++) {
	    offScrGraphics.drawLine(ex+sqsz*i,ey, ex+sqsz*i, ey+sqsz*rows);
	}
	// Draw worms
	for (int i=0; i<wormSet.size(); i++) {
	    worm w = (worm) wormSet.elementAt(i);
	    w.drawWorm(offScrGraphics);
	}
	g.drawImage(offScrImg, 0, 0, this);	
	offScrGraphics.dispose();
    }

    public void paint(Graphics g) { update(g); }; // Just a quick redirect

    /**
     * A worm is an ordered run of cells in body[0..bLen-1]; body[0] is the head, where drawWorm
     * puts the eyes, and either end can be dragged.
     */
    class worm {
	public Point body[] = null;
	Color    wColor;                  // Colour of worm
	int   bLen = 0;
	public int index;

	worm(int index, int sx, int sy) {
	    this.index = index;
	    // Capacity is maxLen as it stands when the worm is built, so loadPuzz must set maxLen
	    // first.
	    body = new Point[maxLen];
	    wColor = wormCols[index];
	    bLen = 0;
	    addUnit(sx,sy);
	}

	/**
	 * Start cell digits, then one letter per step comparing each cell with the previous one; e.g.
	 * (1,2),(0,2),(0,1) gives 12WNX.
	 */
	String getEnc(){
	    StringBuffer s = new StringBuffer("" + body[0].x + body[0].y);
	    int x,y;
	    for (int i=1; i<bLen; i++) {
		x = body[i-1].x; y = body[i-1].y;
		if (body[i].x == x-1) 
		    s.append("W");
		else if (body[i].x == x+1) 
		    s.append("E");
		else if (body[i].y == y-1) 
		    s.append("N");
		else if (body[i].y == y+1) 
		    s.append("S");
	    }
	    s.append("X");
	    return(s.toString());
	}

	void addUnit(int x, int y) {
	    body[bLen++] = new Point(x,y);
	}

	void extendTail(Point p) {
	    body[bLen++] = new Point(p);
	}

	void removeTail() {
	    bLen--;
	}

	/**
	 * Shifts every cell up one slot to free body[0]; a copy of p is stored, so the worm does not
	 * share the caller's Point.
	 */
	void extendHead(Point p){
	    for (int i=bLen; i>0; i--) {
		body[i] = body[i-1];
	    }
	    body[0] = new Point(p);
	    bLen++;
	}

	void removeHead() {
	    for (int i=1; i<bLen; i++) {
		body[i-1] = body[i];
	    }
	    bLen--;
	}

	/**
	 * Cells shift one slot away from the dragged end, the far end's cell is dropped and newP
	 * becomes the dragged end, keeping the length. A point that is neither end leaves the worm as
	 * is.
	 */
	void drag(Point oldP, Point newP) {
	    if (isHead(oldP)) {
		for (int i=bLen-1; i>0; i--) {
		    body[i] = body[i-1];
		}
		body[0] = newP;
	    } else if (isTail(oldP)) {
		for (int i=0; i<bLen-1; i++) {
		    body[i] = body[i+1];
		}
		body[bLen-1] = newP;
	    }
	}

	boolean  isHead(Point p){
	    return(body[0].equals(p));
	}

	boolean  isTail(Point p) {
	    return(body[bLen-1].equals(p));
	}

	/**
	 * Returns the stored Point rather than p; null for a middle or absent cell.
	 */
	Point getEnd(Point p) {
	    if (body[0].equals(p)) return(body[0]);
	    if (body[bLen-1].equals(p)) return(body[bLen-1]);
	    return(null);
	}

	Point getOtherEnd(Point p) {
	    if (body[0].equals(p)) return(body[bLen-1]);
	    if (body[bLen-1].equals(p)) return(body[0]);
	    return(null);
	}

	/**
	 * True only for one orthogonal step; e.g. (2,3) to (2,4) gives differences 0 and -1, while a
	 * diagonal (2,3) to (3,4) gives false.
	 */
	boolean validate(Point begP, Point endP) {
	    int x,y;
	    // assumes contiguity...
	    x = begP.x - endP.x;
	    y = begP.y - endP.y;
	    if (x == 0 && (y == -1 || y == 1)) return(true);
	    if (y == 0 && (x == -1 || x == 1)) return(true);
	    return(false);
	}

	/**
	 * False as soon as any cell lies in the bottom two rows, e.g. y=4 or y=5 when rows=6.
	 */
	boolean  onMainGrid() {
	    for (int i=0; i<bLen; i++) 
		if (body[i].y >= rows - 2) return(false);
	    return(true);
	}

	/**
	 * Each cell gets a disc inset by a tenth of a cell, and each joint an extra disc half a cell
	 * back toward the previous cell to fill the gap. With sqsz=66: inset 6, white eyes inset 24
	 * are 18 pixels wide, pupils inset 28 are 10 wide, set 16 pixels off centre.
	 */
	void drawWorm(Graphics g){
	    int prevX, prevY;
	    int inset1, inset2, eye;
	    int ox1, oy1;
	    int ox2, oy2;

	    inset1 = sqsz/10;
	    inset2 = sqsz/10;
	    eye = (sqsz * 4)/11;
	    prevX = 0;
	    prevY = 0;
	    int sqdx = sqsz/2; // half square adjust 
	    int hdx = sqsz/4; // half the default adj
	    // Colour is re-read from index on each draw, so reordering by keyPress shows at once.
	    wColor = wormCols[index];
	    boolean marked = false;
	    if (this == editWorm) marked = true;
	    g.setColor(wColor);
	    for (int i=0; i<bLen; i++) {
		int x = body[i].x;
		int y = body[i].y;
		// link up with previous
		if (i > 0) {
		    // prevX/prevY hold the previous unit. An extra oval half a square back toward it bridges
		    // the gap between the two discs.
		    if (prevX < x) {
			myDrawOval(g,
				   wColor, inset1, 
				   sqsz * x - sqdx, sqsz * y,
				   sqsz, sqsz, marked);
		    }
		    if (prevX > x){
			myDrawOval(g, 
				   wColor, inset1, 
				   sqsz * x + sqdx, sqsz * y,
				   sqsz, sqsz, marked);
		    }
		    if (prevY < y){
			myDrawOval(g, 
				   wColor, inset1, 
				   sqsz * x, sqsz * y - sqdx,
				   sqsz, sqsz, marked);
		    }
		    if (prevY > y){
			myDrawOval(g, 
				   wColor, inset1, 
				   sqsz * x, sqsz * y + sqdx,
				   sqsz, sqsz, marked);
		    }
		}
		myDrawOval(g, 
			   wColor, inset2, 
			   sqsz * x, sqsz * y,
			   sqsz, sqsz, marked);
		
		// Eyes go on the head only, offset away from body[1]; a one-cell worm has none.
		if (i == 0 && bLen > 1) {
		    // Draw the eyes, facing away from the next body segment
		    int nx = body[i+1].x;
		    int ny = body[i+1].y;
		    ox1 = 0; oy1 = 0; ox2 = 0; oy2 = 0;
		    if (nx < x) {
			ox1 = hdx; ox2 = hdx; oy2 = hdx;  oy1 = -hdx; 
		    }
		    if (nx > x){
			ox1 = -hdx; ox2 = -hdx; oy2 = hdx;  oy1 = -hdx; 
		    }
		    if (ny < y){
			ox1 = -hdx; ox2 = hdx; oy2 = hdx;  oy1 = hdx; 
		    }
		    if (ny > y){
			ox1 = -hdx; ox2 = hdx; oy2 = -hdx;  oy1 = -hdx; 
		    }
		    myDrawOval(g, 
			       Color.white, eye, 
			       sqsz * x + ox1, sqsz * y + oy1,
			       sqsz, sqsz, false);
		    myDrawOval(g, 
			       Color.white, eye, 
			       sqsz * x + ox2, sqsz * y + oy2,
			       sqsz, sqsz, false);
		    myDrawOval(g,
			       Color.black, 
			       eye + (eye/6),
			       sqsz * x + ox1, sqsz * y + oy1,
			       sqsz, sqsz, false);
		    myDrawOval(g,
			       Color.black, 
			       eye + (eye/6),
			       sqsz * x + ox2, sqsz * y + oy2, 
			       sqsz, sqsz, false);
		}
		prevX = x; prevY = y;
	    }
	}

	boolean contains(Point p) {
	    for (int i=0; i<bLen; i++) {
		if (body[i].equals(p)) return(true);
	    }
	    return(false);
	}

    }
    
}
