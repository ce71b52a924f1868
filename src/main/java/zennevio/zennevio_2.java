/*
 * Runs a sliding-worm puzzle on an AWT canvas: a worm made of coloured grid cells is dragged by
 * either end, one orthogonal step at a time, and no two cells it covers may share a colour.
 * loadPuzz parses the encoded string into the colour grid, the worm body and the goal cells, and
 * every restart reparses encStr. Mouse events go through worm.validate and worm.drag, and each
 * drag ends with a win check. The same worm moves drive a depth-first solver (trySolve/solveMe),
 * and generate uses a second instance's solver to randomise and then hill-climb the colours, with
 * a helper thread that raises a timeout flag. Painting is double-buffered: each update also
 * recomputes the wall flags around the head and tail.
 */
package zennevio;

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

import renvoLix.dragPuzz;
import renvoLix.generatePuzz;
import renvoLix.keyPuzz;
import renvoLix.optPuzz;
import renvoLix.popUpMessage;
import renvoLix.solvePuzz;
import renvoLix.stdPuzz;

/**
 * The header of encStr is four hex digits: worm length, number of colours, columns, rows. Then
 * come rows*cols hex colour digits in row-major order, the worm start x,y with N/E/S/W steps, and
 * the goal x,y with its steps. Example "333312323131200SS22NN" gives a 3x3 grid with rows 1 2 3 /
 * 2 3 1 / 3 1 2, a worm at (0,0),(0,1),(0,2) and a goal at (2,2),(2,1),(2,0).
 */
public class zennevio_2 extends Canvas
       implements Runnable, stdPuzz, dragPuzz, generatePuzz, solvePuzz, keyPuzz,
		  optPuzz  {


    //-- Puzzle Strings

    private String titleStr, encStr, oTitleStr, oEncStr;

    //-- User-defined integer settings (initialized only)

    public int[][] puzz;           // colour index per cell
    public int gapDiv = 20;        // cell gap = square size / gapDiv
    public int wormDiv = 8;        // worm inset = square size / wormDiv

    //-- variables for displaying the puzzle grid

	  private Image   offScrImg;
    private int	    sqsz;	         // square size of puzzle grid
    private int     rows, cols;    // num of rows - cols
    private int     ex,ey;         // offset of puzzle grid
    /**
     * Number of colours, from the second header digit; generate draws new cell colours only from
     * 1..cRange.
     */
    private int     cRange;        // for calcs
    /**
     * 0 = no walls, 1 = walls around the head and tail only, 2 = every wall plus double-width cell
     * gaps.
     */
    private int     barMode = 0;   // bar display options

    private boolean haveWon = false;
    private boolean solving = false;
    private boolean generating = false;

    //-- Solution hint data

    private StringBuffer  solnStr;
    private StringBuffer  solnInfo;
    /**
     * Visited solver states. Entries 0..stateIX-1 are in use, and each holds the fewest moves
     * found to reach it, the end that made the last move, and the path string.
     */
    private state[] allS;
    private int     bestIX;
    private int     stateIX;
    /**
     * Move count of the best solution so far; 0 means none yet, which also disables pruning in
     * trySolve.
     */
    private int     bestSoln;
    /**
     * Direction letters indexed by the move constant that trySolve passes in, and used to build
     * path strings.
     */
    static char[] NESW = { 'n', 'e', 's', 'w' };
    static char[] Z123 = { '0', '1', '2', '3', '4', '5', '6', '7', '8'};

    //-- Walls: we have to record and display the bars for each square

    public  int[][] bars;	       // wall arrangement

    /**
     * Bar bits per cell in bars: SB is the wall under the cell, EB the wall on its right.
     */
    static final int SB = 0x01;    // south bar
    static final int EB = 0x02;    // east bar 

    /**
     * Indexed by the colour digits in puzz; index 0 has no colour, so myDrawRect keeps the current
     * graphics colour.
     */
    Color[] colSet = {  null,
    			Color.red, Color.yellow, Color.green, 
    			Color.blue, Color.magenta, Color.cyan, Color.pink, 
    			Color.orange, };


    //-- variables for worm dragging

    Dimension  curDim;      // current screen size
    /**
     * Set by a mouse press on a worm end and cleared by any later press or release; mouseDrag
     * moves nothing while it is null.
     */
    Point      curEnd=null; // current end being dragged
    public worm     myWorm=null;
    /**
     * Written by the timer thread in run and read by the loops in generate, so it is volatile.
     */
    private volatile boolean timeOut = false;

    //-- the worm puzzle

    public zennevio_2() { 
    	this("tmp","333312323131200SS22NN"); 
    }

    public zennevio_2(String s1, String s2) { 

	 this.titleStr = s1;
	 this.encStr = s2;

 	 // The original strings are kept apart from the current ones, so reinit can undo a puzzle made
 	 // by generate, while restart keeps it.
 	 oTitleStr = s1;
	 oEncStr = s2;

	 setBackground(Color.white);
	 setForeground(Color.black);

	 // Parses encStr at once, so the grid and worm exist before the first paint.
	 loadPuzz();
    }


    // Generic puzzle info

    public String puzzType() { return "Wriggle V5"; }
    public String puzzAbout() { return "Wriggle Version 5.0"; }
    public String puzzConcept() { return null; }  
	public String puzzCopyRight() { return null; }

    // rezize, size, reset buttons

    public boolean wantNEWS() { return false; }
    public boolean animated() { return false; }
    public java.awt.Dimension prefSize() {
	return new java.awt.Dimension(600, 500);
    }
    public boolean resizeOK() { return true; }
    public String title() { return titleStr; } 
    public java.awt.Canvas getCanvas() { return this; }
	public void returnFocus() { requestFocus(); }
	public void abort() { }

    public boolean setSeq(String sno) { return false; }
    public String  getSeq() { return null; }

    public Panel getRules() {
		Panel p = new Panel();
		

		TextArea ta = new TextArea("",8,60,TextArea.SCROLLBARS_VERTICAL_ONLY);
		ta.append("Wriggle the black worm from left-hand column to right-hand column. ");
		ta.append("The worm can be dragged from either end. ");
		ta.append("\n\nThe worm occupies a fixed number of coloured cells and each of the occupied cells ");
		ta.append("must be a different colour at all times, so the body of the worm will ");
		ta.append("dicate what moves it can make going forward (or backward). ");
		ta.append("\n\nBlack walls can be optionally displayed as an aid to which moves are legal. ");
		p.add(ta);
		return p;
    }
 
    /**
     * Puts back the definition given to the constructor and drops any generated puzzle, then
     * reloads it.
     */
    public void reinit() { /* relaod the current definition */
            encStr = oEncStr;
            titleStr = oTitleStr;
            restart();
    }

    public void restart() { // reload without changing def
            haveWon = false;
            loadPuzz();
            repaint();
    }

    // input handling routines

    public void mouseDrag(int x, int y) {
    	// Pixel coordinates are shifted by the grid offset and divided by sqsz. With sqsz=125 and
    	// ex=112, x=300 gives tx=188 and column 1.
    	if (haveWon) return;                 // stop - allow browse
        if (curEnd == null ) return;        // not dragging

        int tx = x - ex;                    // interior x
        int ty = y - ey;
        if (tx < 0 || ty < 0 ||
            tx >= (sqsz * cols) || ty >= (sqsz * rows)) {
        	return;
        }
        int mx = tx/sqsz;               // movex grid position
        int my = ty/sqsz;

    	Point gPoint = new Point(mx,my); // we just have a new point
		if (curEnd.equals(gPoint)) return;  // no move

		// are we trying to move into an existing worm position?

		if (myWorm.isWorm(gPoint)) return;

		// perform validation on the new position

		if (!myWorm.validate(curEnd,gPoint,puzz)) return;

		// drag only shifts array references, so gPoint becomes body[0] or body[bLen-1].
		myWorm.drag(curEnd,gPoint); // do the move rep
		// Re-reads the end at its new cell, so one continuous drag can keep moving the same end
		// step by step.
		curEnd=myWorm.getEnd(gPoint); // update curEnd

		repaint();
		checkForWin();
    }

    public boolean keyPress(char c) {
        repaint();
    	return true;
    }

    /**
     * A press that misses both ends leaves curEnd null and only repaints. Presses outside the grid
     * return without repainting.
     */
    public void mouseClick(boolean released, int x, int y) {
        // A press or a release ends a drag; only a press on an end starts a new one.
        curEnd = null;
        if (released) return;

        int tx = x - ex;
        int ty = y - ey;
        if (tx < 0 || ty < 0 ||
            tx >= (sqsz * cols) || ty >= (sqsz * rows)) {
           return;
        }
        int mx = tx/sqsz;
        int my = ty/sqsz;
        Point pt = new Point(mx,my);
        curEnd = myWorm.getEnd(pt); // check if we have end
        if (curEnd != null) return;
        repaint(); 
    }

    public void navigate(int i) {
	 // implement if desired
    }

    /**
     * Once won, later calls return true at once, so the popup appears only once.
     */
    public boolean checkForWin() { // true == win

    	if (haveWon) return true;

    	// onTarget compares cells as a set, so either orientation of the worm on the goal counts.
    	if (!myWorm.onTarget()) return false;

		haveWon = true;
		popMsg("Win!","Congratulations");
		return true;
    } 

    // ---- ---- ---- Solve interface - ---- ---- ----
    //----------------------------------------------------------
    // Solution routines
    //----------------------------------------------------------

    int trySolve(int stateNo, boolean isHead, int dir,
				 int depth, int maxLen) {
	// Depth-first search over worm positions. depth is the move count of this call, and the
	// bestSoln field holds the best depth found so far; depth 0 only expands the
	// root. Returns the number of solutions reached below this call and always leaves the worm as
	// state s had it.
	state s = allS[stateNo];
	int mypNo=stateNo;

	// get correct end of worm 

	Point mvPoint;
	int mvE;
	
	// isHead asks for the end that made the last move, and false asks for the other end. From a
	// state whose end is 'T', isHead=true moves the tail and isHead=false moves the head. The root
	// state is marked 'H'.
	if ( (isHead && s.getE() == 'H') || 
	     (!isHead && s.getE() == 'T') ) {
		mvPoint = myWorm.getHead();
		mvE = 'H';
	} else {
		mvPoint = myWorm.getTail();
		mvE = 'T';
	}

	int nSolns=0;

	// Cuts off any branch longer than the best solution so far, or longer than maxLen when maxLen
	// is positive. The check comes before the drag, so the worm is still unchanged when it
	// returns.
	if (bestSoln > 0 &&
		depth > bestSoln) return 0;

	if (maxLen > 0 && depth > maxLen) return 0;

	// increment the current number of moves

	if (depth > 0) {

		// tryDrag changes nothing on an illegal step, so no restore is needed here.
		if (!myWorm.tryDrag(mvPoint,dir,puzz)) return 0;

		state nxt2 = myWorm.getState();

		int fNo;

		// Linear search for the new position among known states. A state already reached in as few
		// or fewer moves is dropped; one reached now by a shorter route is updated in place and
		// searched again.
		for (fNo=0; fNo < stateIX; fNo++) {
			if (allS[fNo].equiv(nxt2)) break;
		}
		if (fNo < stateIX) {
			if (allS[fNo].getV() <= depth) {
				myWorm.resetToState(s);
				return 0;
			}
		} else {
			// allS starts with room for 1000 states, as sized in solveMe, and doubles when full.
			if (stateIX == allS.length) allS = java.util.Arrays.copyOf(allS, 2*stateIX);
			allS[stateIX]=nxt2;
			stateIX++;
		}

		String dstr;
		// The path records the end letter only on the first move and when the end changes. For
		// example, "Tee" means the tail moved east twice, and "TeHn" adds a head move north.
		if (depth != 1 && isHead) {
			dstr = ""+NESW[dir];
		} else {
			dstr = ""+((char)mvE)+NESW[dir];
		}

		allS[fNo].setV(depth);
		allS[fNo].setE((char)mvE);
		allS[fNo].setP(s.getP()+dstr);

		mypNo = fNo;	

		if (myWorm.onTarget()) {
			// Pruning has already ruled out depth > bestSoln, so a solution replaces the best only
			// when it has fewer moves or, on a tie, a shorter path string, meaning fewer end
			// switches. A bestSoln of 0 short-circuits before allS[bestIX] is read, so bestIX does
			// not need resetting.
			if (bestSoln == 0 || depth < bestSoln ||
				allS[fNo].getP().length() < allS[bestIX].getP().length() ) {
				bestSoln = depth;
				bestIX = fNo;
			}

			// restore worm - before returning

			myWorm.resetToState(s);
			return 1;
		}
	}

	// try after every move

	nSolns += trySolve(mypNo,true,NN,depth+1,maxLen);
	// Order tried: north, east, west, south with the same end, then the same four with the other
	// end.
	nSolns += trySolve(mypNo,true,EE,depth+1,maxLen);
	nSolns += trySolve(mypNo,true,WW,depth+1,maxLen);
	nSolns += trySolve(mypNo,true,SS,depth+1,maxLen);

	nSolns += trySolve(mypNo,false,NN,depth+1,maxLen);
	nSolns += trySolve(mypNo,false,EE,depth+1,maxLen);
	nSolns += trySolve(mypNo,false,WW,depth+1,maxLen);
	nSolns += trySolve(mypNo,false,SS,depth+1,maxLen);

	// restore worm
	
	myWorm.resetToState(s);

	return nSolns;
    }

    /**
     * restart reloads from encStr, which is how generate gets a fresh candidate solved: it sets
     * osub.encStr and then calls this. It also puts the visible worm back at its start and clears
     * haveWon.
     */
    boolean solveMe(int maxLen) {
    	solving = true;
	restart();
	allS = new state[1000];
	// state copies every slot of the body array, which is sized to the header's worm length, so
	// the encoded worm must fill all of those slots.
	allS[0]=myWorm.getState();
	allS[0].setV(0);
	allS[0].setE('H');
	allS[0].setP(""); // no path yet
	stateIX=1;
	bestSoln=0;
	solnStr = new StringBuffer("");
	solnInfo = new StringBuffer("");
	trySolve(0,true,NN,0, maxLen); // over-all!
	if (bestSoln > 0) {
	    solnInfo.append("Puzz: "+encStr);
	    solnInfo.append("\nSoln: "+allS[bestIX].getP());
	    solnInfo.append("\nMoves: "+bestSoln);
	    solnInfo.append("\nStates: "+stateIX);
        } else {
            solnInfo = new StringBuffer("No Solution found");
        }
	solving = false;
	return (bestSoln > 0);
    } 

    private String[] myOpts = new String[3];
    private String mode0 = "no walls";
    private String mode1 = "top-n-tail mode";
    private String mode2 = "tunnel mode";

    public String[] listOpts() {
             String [] choices = new String[3];
             choices[0] = mode0;
             choices[1] = mode1;
	     choices[2] = mode2;
             return choices;
    }

    /**
     * Strings that match none of the three modes leave barMode as it was.
     */
    public void selectOpt(String s) {
    	if (s.equals(mode0)) barMode=0;
    	else if (s.equals(mode1)) barMode=1;
    	else if (s.equals(mode2)) barMode=2;
         repaint();
    }

    public void setSoln(String s) { /* not implemented */ }

    /**
     * Runs a full solve with no length limit each time it is called, so the puzzle shown is reset
     * to its start.
     */
    public Panel getSolnInfo() {
        solveMe(0);
        Panel p = new Panel();
        p.add(new TextArea(solnInfo.toString(), 8,40));
        return p;
    }

    public int solnCount() {
        solveMe(0);
        if ( bestSoln > 0) return 1;
        return 0;
    }

	/**
	 * Picks random characters of s until one differs from c, so s must hold at least one character
	 * other than c.
	 */
	char diffC(String s, char c) {
		int max = s.length();
		
		for (;;) {
			char d = s.charAt((int)(max*Math.random()));
			if (d != c) return d;
		}
	}

    /**
     * Solves candidates on a separate instance, so this worm and the display are left alone until
     * the end. Two phases run: random fills until something solvable turns up, then one-cell
     * changes that keep the result only if it needs at least as many moves. Both stop on the
     * five-second timeout.
     */
    public void generate() {

        zennevio_2 osub = new zennevio_2();
	generating = true; // don't paint any stuff!
        timeOut = false;
        // Starts the timer only if none is running. run sets timeOut after five seconds unless
        // runner has been cleared.
        if(runner == null) {
		runner = new Thread(this);
		runner.start();
	}
        popUpMessage pop = popMsg("Generating...", "please wait");
        restart();

        int i, bestn, bestmax = 0, bestnok=0, cntgen = 0;
        StringBuffer tmpEnc = new StringBuffer(encStr);
	// The allowed colour digits, e.g. cRange=3 gives "123"; '0' is never produced.
	String allowX = "12345678".substring(0, cRange);

	int llen=4; // cell colours follow the 4 header chars
	boolean gotSubSol;

        // Phase 1: recolour every cell outside the worm and goal, limiting solutions to rows*cols
        // moves, until one is solvable or time runs out.
        for(;;) { 
	    for (int y=0; y<rows; y++) {
            for (int x=0; x<cols; x++) {
	    	// Worm and goal cells keep their colours, so the start and goal positions stay as
	    	// encoded. restart above put the worm back at its start first.
	    	if (myWorm.isFixed(new Point(x,y))) continue;

		char newCol = diffC(allowX,'0');
		tmpEnc.setCharAt(llen+y*cols+x,newCol);
            }
	    }
            osub.encStr = tmpEnc.toString();

            // The colour of cell (x,y) sits at index 4 + y*cols + x, e.g. (1,2) in a 3-column grid
            // is index 11.
            gotSubSol = osub.solveMe( rows*cols );
	    if (gotSubSol) bestmax = osub.bestSoln;
            cntgen += 1;
            if(timeOut || gotSubSol) break;
        }

        bestn = bestmax;
        bestnok = gotSubSol?1:0;

        i = 0;
        // Phase 2 runs only while time remains; if phase 1 timed out, this loop is skipped and
        // bestn stays 0.
        while(timeOut == false) {
	    int xx, yy;

	    xx= (int)(cols*Math.random());
	    yy= (int)(rows*Math.random());

	    // A fixed cell simply draws again; i is not advanced.
	    if (myWorm.isFixed(new Point(xx,yy))) continue;

            char oldCol = tmpEnc.charAt(llen+yy*cols+xx);  // save old

	    char newCol = diffC(allowX,oldCol);
            tmpEnc.setCharAt(llen+yy*cols+xx,newCol);

            osub.encStr = tmpEnc.toString();
            // The limit is doubled here so that longer solutions can still be found as the grid is
            // improved.
            gotSubSol = osub.solveMe( rows*cols * 2);

	    bestmax = osub.bestSoln;

            // A change is kept when it gives more moves, and also when it gives the same count,
            // since nothing is undone on a tie. It is undone when the result is shorter or
            // unsolvable, because osub.bestSoln is then 0.
            if( gotSubSol && bestmax > bestn) {
                bestn = bestmax;
                bestnok = gotSubSol?1:0;
            }
   	    else if (bestnok > 0 && (bestn > bestmax))
                { // restore best
                    tmpEnc.setCharAt(llen+yy*cols+xx,oldCol);
                } 
            // Stops early once the best exceeds rows*cols-4 moves, e.g. at 6 or more moves on a
            // 3x3 grid.
            if (bestn > (rows*cols-4)) break;
            i++;
        }
        // Clearing runner makes the timer thread return at its next one-second check instead of
        // setting timeOut later.
        runner = null;
        timeOut = false;
        if( pop != null) pop.dispose();
        generating = false;
        // Gives the popup time to close before the real puzzle is painted.
        try { Thread.sleep(500); } 
        catch (InterruptedException e) { }

        // Only the current title and encoding change, and reinit still returns to the
        // constructor's puzzle.
        if (bestn > 0) {
            titleStr = "Auto-generated (moves " +
                                  bestn + ")";
            encStr = tmpEnc.toString();
        } else { 
            popMsg("Time-out...", "PC too slow for this one!"); 
        }

        loadPuzz();
        repaint();

    }

    //------------------------- Puzzle loading ---------------------

    private boolean loadPuzz() {
	// Returns false and leaves the old grid and worm in place when the sizes are out of range. A
	// string too short for its header or grid throws from charAt.
	if (encStr == null) return false;

        int i=0;
		char chc = encStr.charAt(i++);
		char chrng = encStr.charAt(i++);
		char chcols = encStr.charAt(i++);
		char chrows = encStr.charAt(i++);

		// Each header field is one hex digit, so a grid can be at most 15x15 here even though the
		// checks allow 16.
		int ccnt = Character.digit(chc,16);
		cols = Character.digit(chcols,16);
		rows = Character.digit(chrows,16);
		cRange = Character.digit(chrng, 16);

		if (rows > 16 || cols > 16) return false;
		if (rows < 2 || cols < 2) return false;
		if (ccnt < 2 || ccnt > 16) return false;

		puzz = new int[rows][cols];
		bars = new int[rows][cols];

		// Column 0 starts with only an east bar and other cells with both bars; the paint pass
		// then keeps the bars around the head and tail up to date.
		for (int y=0; y < rows; y++) {
		for (int x=0; x < cols; x++) {
		        if (x == 0) bars[y][x] = EB; // fence post
			else bars[y][x] = EB | SB;
			puzz[y][x] = Character.digit(encStr.charAt(i++),16);
		}
		}
		// set up worm head  / tail

		int wx=0, wy=0;
		char ch;
		int wstart = i;

		wx = Character.digit(encStr.charAt(i++),16);
		wy = Character.digit(encStr.charAt(i++),16);
		// Body and goal arrays hold as many points as the header's worm length, and the first call
		// to extend stores the start cell.
		myWorm = new worm(1,wx,wy,ccnt);
		// The loop stops on the first character that is not a direction, without consuming it, so
		// that character is read as the goal's x digit.
		for(; i<encStr.length(); i++) {
			ch = encStr.charAt(i);
		    	if (ch == 'W') myWorm.extend(--wx,wy);
		    	else if (ch == 'E') myWorm.extend(++wx,wy);
		    	else if (ch == 'S') myWorm.extend(wx,++wy);
		    	else if (ch == 'N') myWorm.extend(wx,--wy);
		    	else break;
		}
		// string ended inside the worm: goal is read from the worm start
		if (i >= encStr.length()) i = wstart;

		// set up goal head/tail

		wx = Character.digit(encStr.charAt(i++),16);
		wy = Character.digit(encStr.charAt(i++),16);
		// The goal is walked with the same step letters and stored in its own array, separate from
		// the body.
		myWorm.addGoal(wx,wy);
		for(; i<encStr.length(); i++) {
			ch = encStr.charAt(i);
 		    	if (ch == 'W') myWorm.extendg(--wx,wy);
		    	else if (ch == 'E') myWorm.extendg(++wx,wy);
		    	else if (ch == 'S') myWorm.extendg(wx,++wy);
		    	else if (ch == 'N') myWorm.extendg(wx,--wy);
		    	else break;
		}

		return true;
    }

    // pseudo threads for timing generation

    Thread runner;

	 /**
	  * Timer for generate: it sleeps in one-second steps and quits as soon as runner no longer
	  * refers to this thread.
	  */
	 public void run() {
        Thread me = Thread.currentThread();
        int timeOutSecs = 5;

        for(;timeOutSecs > 0; timeOutSecs--) {
            try { Thread.sleep(1000); } 
            catch (InterruptedException e) { }
            if( runner != me) return; // has been set to null
        }
        timeOut = true;
        runner = null;
	 }

      //------------------------------------------
      // message pop-up 
      //------------------------------------------

    private popUpMessage popMsg( String title, 
                              String msg) {
        // Climbs the parent chain to the enclosing Frame; without one no popup is shown and null
        // is returned, which generate checks before disposing.
        Container panel = null;
        for (panel = getParent();
             panel != null && ! (panel instanceof Frame);
             panel = panel.getParent() );
        if (panel == null) return null;
        Panel p = new Panel();
        p.add( new Label( msg ));
        return new popUpMessage((Frame) panel, title, p);
    }

	//--------------------------------------------
	// Puzzle display
	//--------------------------------------------

    public void calcSqSz() {
       // A cell is the smaller of width/(cols+1) and height/(rows+1), leaving a margin, and the
       // grid is centred. For a 600x500 canvas and a 3x3 grid: min(150,125)=125,
       // ex=(600-375)/2=112, ey=(500-375)/2=62.
       int tx = curDim.width/(cols+1);
       int ty = curDim.height/(rows+1);
       if (tx < ty) sqsz = tx; else sqsz = ty;

       ex = (curDim.width - sqsz*cols)/2;
       ey = (curDim.height - sqsz*rows)/2;
    }

    public void myDrawOval( Graphics g, Color edge, Color filler, 
    			int expand, int x, int y, int w, int h) {

	if (filler != null) g.setColor(filler);
	g.fillOval( ex+x+expand, ey+y+expand, w-2*expand, h-2*expand);
	if (edge != null) {
		g.setColor(edge);
		g.drawOval( ex+x+expand, ey+y+expand, w-2*expand, h-2*expand);
	}
    }

    /**
     * x and y are relative to the grid origin, and the shape is shrunk by expand on every side;
     * myDrawOval works the same way.
     */
    public void myDrawRect( Graphics g, Color edge, Color filler, 
    			int expand, int x, int y, int w, int h) {

	if (filler != null) g.setColor(filler);
	g.fillRect( ex+x+expand, ey+y+expand, w-2*expand, h-2*expand);
	if (edge != null) {
		g.setColor(edge);
		g.drawRect( ex+x+expand, ey+y+expand, w-2*expand, h-2*expand);
	}
    }

    public void update( Graphics pg) {
	 Dimension d = getSize();

        // A size change recomputes the layout and throws away the back buffer, so it is rebuilt at
        // the new size.
        if (curDim==null || !(curDim.equals(d))) {
                curDim= d;
                calcSqSz();
                offScrImg=null;
        }

        // A zero cell size, from a very small canvas, draws nothing at all.
        if (sqsz == 0) return; // reset is selected

        if (offScrImg == null) {
                offScrImg = createImage(curDim.width,
                                        curDim.height);

        }

	Graphics g = offScrImg.getGraphics();

	g.setColor(getBackground());
        g.fillRect( 0,0,curDim.width, curDim.height);

	// While generate runs, only a notice is painted, because the grid and worm are being reloaded
	// over and over.
	if (generating) {
		g.setColor(Color.black);
		g.drawString( "Generation in progress - please wait...",10,10);
		pg.drawImage(offScrImg,0,0, this);
		g.dispose();
		return;
	}
 
    	int ox = 0;
    	int oy = 0;
    	// The gap between cells is sqsz/gapDiv on each side and is doubled in tunnel mode.
    	int sxy = sqsz/gapDiv;
	if (barMode == 2) sxy = 2*sqsz/gapDiv;

	for (int y=0; y < rows; y++) {
		for (int x=0; x < cols; x++) {
		    myDrawRect(g, null, colSet[puzz[y][x]], sxy, 
				x*sqsz, y*sqsz, sqsz, sqsz);
		}
	}

   	g.setColor(Color.white);
	for (int y=0; y <= rows-oy; y++)
	    g.drawLine(ex,ey+y*sqsz+oy, 
		       ex+sqsz*cols, ey+y*sqsz+oy);
	for (int x=0; x <= cols-ox; x++)
	    g.drawLine(ex+x*sqsz+ox,ey, 
		       ex+x*sqsz+ox,ey+sqsz*rows);

 	// Order matters: goal circles first, then the worm over them, then walls, and last a small
 	// colour dot on every cell so colours under the worm stay visible.
 	myWorm.drawGoal2(g,puzz);
 	int barFlags = myWorm.drawMe(g,puzz,bars);

	Point h = myWorm.getHead();
	Point t = myWorm.getTail();
	// Maps drawMe's bit flags onto bars. 0x80/0x20 are the head's north and south walls, stored as
	// SB of the cell above and of the head. 0x40/0x10 are east and west, stored as EB of the head
	// and of the cell to its left. The low four bits do the same for the tail.
	updateBar(barFlags,0x80,SB,h.x,h.y-1);
	updateBar(barFlags,0x40,EB,h.x,h.y);
	updateBar(barFlags,0x20,SB,h.x,h.y);
	updateBar(barFlags,0x10,EB,h.x-1,h.y);
	updateBar(barFlags,0x08,SB,t.x,t.y-1);
	updateBar(barFlags,0x04,EB,t.x,t.y);
	updateBar(barFlags,0x02,SB,t.x,t.y);
	updateBar(barFlags,0x01,EB,t.x-1,t.y);

	// Mode 2 draws every stored bar plus the left and top borders, which have no bar bits of their
	// own.
	if (barMode == 2) {
                for (int y=0; y < rows; y++) { // all bars
                for (int x=0; x < cols; x++) {
			if (x == 0) drawBar(g,x,y,true);
			if (y == 0) drawBar(g,x,y,false);
                        if ( (bars[y][x] & EB) != 0) 
                                drawBar(g,x+1,y,true);
                        if ( (bars[y][x] & SB) != 0) 
                                drawBar(g,x,y+1,false);
                }
                }
        } else if (barMode == 1) { // worm's bars only
		Point u;

		// Mode 1 draws only the four sides of the head and tail cells. A left or top side counts
		// as walled at the grid edge or when the neighbour's east or south bit is set.
		u= myWorm.getHead();
		int xx = u.x;
		int yy = u.y;
		if ( (bars[yy][xx] & EB) != 0) drawBar(g,xx+1,yy,true);
		if ( (bars[yy][xx] & SB) != 0) drawBar(g,xx,yy+1,false);
		if ( xx==0 || (bars[yy][xx-1] & EB) != 0) 
                          drawBar(g,xx,yy,true);
		if ( yy==0 || (bars[yy-1][xx] & SB) != 0) 
                          drawBar(g,xx,yy,false);

		u= myWorm.getTail();
		xx = u.x;
		yy = u.y;
		if ( (bars[yy][xx] & EB) != 0) drawBar(g,xx+1,yy,true);
		if ( (bars[yy][xx] & SB) != 0) drawBar(g,xx,yy+1,false);
		if ( xx==0 || (bars[yy][xx-1] & EB) != 0) 
                          drawBar(g,xx,yy,true);
		if ( yy==0 || (bars[yy-1][xx] & SB) != 0) 
                          drawBar(g,xx,yy,false);
	}

    	for (int y=0; y < rows; y++) {
		for (int x=0; x < cols; x++) {
		    // The inset is one third of a cell per side, e.g. sqsz=125 leaves a dot 43 pixels
		    // wide.
		    myDrawOval(g, null, colSet[puzz[y][x]], (sqsz*2)/6, 
				x*sqsz, y*sqsz, sqsz, sqsz);
		}
	}

	pg.drawImage(offScrImg,0,0, this);
	g.dispose();

    }

    // update bars drawn by this worm (draw of the worm)

    void updateBar(int flags, int flg, int b, int x, int y) {
	// Wall entries left or above the grid are skipped.
	if (x < 0 || y < 0) return;

	if ( (flags & flg) != 0) bars[y][x] |= b;
	else bars[y][x] &= ~b;
    }

   	/**
   	 * x,y are grid-line coordinates. The bar is 2*sxy thick, centred on the line, and overhangs
   	 * sxy at both ends so corners meet.
   	 */
   	void drawBar(Graphics g, int x, int y,  boolean vert) {
		int sxy = sqsz/gapDiv;
		int wi, hi, xx, yy;

		xx = sqsz*x-sxy;
		yy = sqsz*y-sxy;

        	if (vert) {
        		hi = sqsz+sxy*2; wi = sxy*2;
        	} else {
        		hi = sxy*2; wi = sqsz+sxy*2;
        	}
			dBar2( g,xx,yy,wi,hi);
    	}

        void dBar2(Graphics g, int x, int y, int wi, int hi) {
                myDrawRect( g, null, Color.black, 0,x,y, wi,hi);
        }

    public void paint( Graphics g) {
                update(g);
    }

	/**
	 * The worm: body[0] is the head and body[bLen-1] the tail, with goal cells stored the same
	 * way. Moving one end pushes a new cell in at that end and drops the cell at the other end.
	 */
	class worm {

		Point []body;
		Point []goal;
		public int bLen = 0;
		public int gLen = 0;
		private boolean part2=false;

		worm (int partno, int x, int y, int maxsegs) {
			goal = new Point[maxsegs];
			body = new Point[maxsegs];
			bLen = 0;
			gLen = 0;
			extend(x,y);
		}

		void addGoal(int x, int y) {
			extendg(x,y);
		}

		void extend(int x, int y) {
			body[bLen++] = new Point(x,y);
		}

		void extendg(int x, int y) {
			goal[gLen++] = new Point(x,y);
		}

		/**
		 * Needs at least bLen goal cells, because it checks goal[0..bLen-1] against the body in
		 * any order.
		 */
		boolean onTarget() {
			for (int i=0; i < bLen; i++) {
			    if (!isWorm(goal[i])) return false;
			}
			return true;
		}

		/**
		 * True only when body and goal have the same length and neither uses a colour twice.
		 */
		boolean isOK(int[][] puzz) {
			if (bLen != gLen) return false;

			// check for colours

			for (int i=0; i < bLen; i++) {
				int mcol = puzz[body[i].y][body[i].x];
				for (int j=i+1; j < bLen; j++) {
				    int tcol = puzz[body[j].y][body[j].x];
				    if (mcol == tcol) return false;
				}
			}
			for (int i=0; i < gLen; i++) {
				int mcol = puzz[goal[i].y][goal[i].x];
				for (int j=i+1; j < gLen; j++) {
				    int tcol = puzz[goal[j].y][goal[j].x];
				    if (mcol == tcol) return false;
				}
			}
			return true;
		}

		/**
		 * Steps one cell in the given direction from curE; the worm changes only if validate
		 * accepts the step.
		 */
		boolean tryDrag(Point curE, int dir, int[][] puzz){
		    	Point ntry = new Point(curE);
		    	if (dir == NN) --ntry.y;
		    	if (dir == SS) ++ntry.y;
		    	if (dir == EE) ++ntry.x;
		    	if (dir == WW) --ntry.x;
		    	if (!validate(curE,ntry,puzz)) return false;
			drag(curE,ntry);
			return true;
		}

		/**
		 * A head move shifts every segment toward the tail and drops the old tail; a tail move
		 * shifts toward the head and drops the old head. A point that is neither end changes
		 * nothing.
		 */
		void drag(Point curE, Point gPoint) {
		    	if (isHead(curE)) {
				for (int i=bLen-1; i > 0; i--) {
					body[i] = body[i-1];
				}
				body[0] = gPoint;
		    	} else if (isTail(curE)) {
				for (int i=0; i < bLen-1; i++) {
					body[i] = body[i+1];
				}
				body[bLen-1] = gPoint;
		    	}
		}

		boolean isHead(Point p) {
			return body[0].equals(p);
		}

		boolean isTail(Point p) {
			return body[bLen-1].equals(p);
		}

		Point getHead() {
			return body[0];
		}

		Point getTail() {
			return body[bLen-1];
		}

		Point getEnd(Point p) {
			if (body[0].equals(p)) return body[0];
			else if (body[bLen-1].equals(p)) return body[bLen-1];
			return null;
		}

		// just validate the area in line with the wall

		boolean validate(Point curPos, Point gPoint, int[][] puzz){
		    	// A legal step is exactly one orthogonal cell, lies inside the grid, and does not
		    	// land on any worm cell, including the cell the far end is about to leave.
		    	int ok = 0;
		    	int mx = curPos.x - gPoint.x;
		    	int my = curPos.y - gPoint.y;

		    	if (mx == 0 && (my == -1 || my == 1)) ok=1;
		    	if (my == 0 && (mx == -1 || mx == 1)) ok=1;
		    	if (ok == 0) return false;

		    	if (gPoint.x < 0 || gPoint.x >= cols ||
				gPoint.y < 0 || gPoint.y >= rows) return false;

		    	// is it on a worm square ?

			if (isWorm(gPoint)) return false;

			int nuCol = puzz[gPoint.y][gPoint.x];

			// The new colour is compared only with the segments that remain after the move. From
			// the default start, with the head at (0,0), moving the head east onto colour 2 fails
			// because (0,1) is 2. Moving the tail at (0,2) east onto colour 1 passes because the
			// remaining cells are 2 and 3.
			if (isTail(curPos)) {
				for (int i=bLen-1; i > 0; i--) {
				    if (puzz[body[i].y][body[i].x] == nuCol)
					return false;
				}
		    	} else if (isHead(curPos)) {
				for (int i=0; i < bLen-1; i++) {
				    if (puzz[body[i].y][body[i].x] == nuCol)
					return false;
				}
		    	} else return false;
			return true;
		}

		void drawGoal2(Graphics g, int[][] puzz) {
       			for (int i=0; i< gLen; i++) {
				int x = goal[i].x;
				int y = goal[i].y;

			        g.setColor(Color.black);
				myDrawOval( g, null, Color.white, sqsz/wormDiv,
                                x*sqsz, y*sqsz, sqsz, sqsz);
			}
                }

		/**
		 * Each segment is a black circle, and every segment after the first adds a circle shifted
		 * half a cell toward the previous one, filling the joint. The return value packs eight
		 * flags, one per side of the head and tail, set where that neighbour cannot be entered. It
		 * reads body[1] and body[bLen-2], so it needs at least two segments.
		 */
		int drawMe(Graphics g, int[][] puzz, int[][] bars) {
			int expand = sqsz/wormDiv;
			int expand2 = sqsz/wormDiv;
			int px = 0;
			int py = 0;
			int mid = sqsz/2;
		    	         
			for (int i=0; i < bLen; i++) {
        			int x = body[i].x;
			        int y = body[i].y;

				myDrawOval( g, null, Color.black, expand2,
			              sqsz*x, sqsz*y, sqsz, sqsz);
				if (i > 0) {
				    if (px < x) {
					myDrawOval( g, null, Color.black,
						expand, 
						sqsz*x-mid, sqsz*y, 
						sqsz, sqsz);
				    }
				    if (px > x) {
					myDrawOval( g, null, Color.black,
						expand,
						sqsz*x+mid, sqsz*y, 
						sqsz, sqsz);
				    }
				    if (py < y) {
					myDrawOval( g, null, Color.black,
						expand,
						sqsz*x, sqsz*y-mid, 
						sqsz, sqsz);
				    }
				    if (py > y) {
					myDrawOval( g, null, Color.black,
						expand,
						sqsz*x, sqsz*y+mid, 
						sqsz, sqsz);
				    }
				}
				py = y;
				px = x;
			}

			// draw wall pieces front / rear of worm

			Point h = getHead();
			Point t = getTail();
			int sxy = sqsz + 2*2;

			Point hp1 = new Point(h.x, h.y-1);
			int hc1 = getBarFlag(h,body[1], hp1, puzz);
			Point hp2 = new Point(h.x+1, h.y);
			int hc2 = getBarFlag(h,body[1], hp2,puzz);
			Point hp3 = new Point(h.x, h.y+1);
			int hc3 = getBarFlag(h,body[1], hp3,puzz);
			Point hp4 = new Point(h.x-1, h.y);
			int hc4 = getBarFlag(h,body[1], hp4,puzz);

			Point tp1 = new Point(t.x, t.y-1);
			int tc1 = getBarFlag(t,body[bLen-2], tp1,puzz);
			Point tp2 = new Point(t.x+1, t.y);
			int tc2 = getBarFlag(t,body[bLen-2], tp2,puzz);
			Point tp3 = new Point(t.x, t.y+1);
			int tc3 = getBarFlag(t,body[bLen-2], tp3,puzz);
			Point tp4 = new Point(t.x-1, t.y);
			int tc4 = getBarFlag(t,body[bLen-2], tp4,puzz);
			

			// Bit layout from high to low: head N, E, S, W, then tail N, E, S, W, which matches
			// the masks update passes to updateBar.
			int brsum = (hc1 << 7 |
				     hc2 << 6 |
				     hc3 << 5 |
				     hc4 << 4 |
				     tc1 << 3 |
				     tc2 << 2 |
				     tc3 << 1 |
				     tc4);

			return brsum;

		}

		/**
		 * The neighbouring segment of the same end never counts as a wall; any other neighbour is
		 * a wall when validate would refuse the step.
		 */
		int getBarFlag(Point h, Point h2, Point p, int[][] puzz) {
			if (p.equals(h2)) return 0;
			if (this.validate(h,p,puzz)) return 0;
			return 1;
		}

		boolean isWorm(Point p) {
			for (int i=0; i < bLen; i++) {
				if (body[i].equals(p)) return true;
			}
			return false;
		}

		boolean isGoal(Point p) {
		    for (int i=0; i < gLen; i++) {
				if (goal[i].equals(p)) return true;
			}
			return false;
		}
	
		/**
		 * Cells that generate must not recolour.
		 */
		boolean isFixed(Point p) {
			return isGoal(p) || isWorm(p);
		}

		state getState() {
			return new state(body,0);
		}

		state getEndState() {
			return new state(goal,0);
		}

		/**
		 * Copies point references from the state back into body. drag and tryDrag always store new
		 * Points, so the saved state is not changed by later moves.
		 */
		void resetToState(state s) {
			for (int i=0; i < bLen; i++) {
				body[i] = s.pts[i];
			}
		}
	}

		// general state holder (for solver)

	class state {
		Point []pts;
		int  count;
		int  level; // move no.
		char end;
		String path;

		/**
		 * Deep-copies every slot of the array passed in, so every slot must hold a point; path and
		 * end stay unset until the solver fills them.
		 */
		state(Point []spts, int l) {
			count = spts.length;
			pts = new Point[count];
			level = l;
			for (int i=0; i < count; i++)
			    pts[i] = new Point(spts[i]);
		}

		int getV() { return level; }
		void setV(int l) { level = l; }
		char getE() { return end; }
		void setE(char e) { end = e; }
		String getP() { return path; }
		void setP(String p) { path=p; }

		boolean contains(Point p) {
		    for (int i=0; i < count; i++) {
			if (pts[i].equals(p)) return true;
		    }
		    return false;
		}

		/**
		 * Two states match when they cover the same cells and have the same head and the same
		 * tail, so a reversed worm counts as a different state.
		 */
		boolean equiv(state s) {

			// do more check than is necessary

			for (int i=0; i < count; i++) {
				if (!s.contains(pts[i])) return false;
			}
			int c=0;
			if (pts[0].equals(s.pts[0])) c++;
			if (pts[count-1].equals(s.pts[count-1])) c++;
			if (c != 2) return false;
			return true;
		}
	}

}
