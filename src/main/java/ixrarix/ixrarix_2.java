/*
 * Runs a worm-sliding puzzle on an AWT canvas. The encoded puzzle string is parsed into worms,
 * each with a body of grid cells and a target shadow. A mouse press picks a worm end, and each
 * drag moves that end one cell. The host calls mouseClick on press and release and mouseDrag in
 * between; the press sets curWorm and curEnd, which each drag reads and updates. After every
 * accepted move the canvas repaints through a double-buffered update and checks whether every
 * worm's body covers all of its shadow, latching haveWon and showing a message once.
 */
package ixrarix;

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

import renvoLix.dragPuzz;
import renvoLix.popUpMessage;
import renvoLix.stdPuzz;

public class ixrarix_2 extends Canvas implements stdPuzz, dragPuzz
{
	private String titleStr, encStr;
	private boolean haveWon = false;
	private int [][] puzz; // working copy
	private Image offScrImg;     // for double-buffering
	/**
	 * sqsz is the side of one square in pixels, and ex, ey are the pixel offset of the grid's
	 * top-left corner, all set by calcSqSz; maxLen sizes each worm's point arrays and must be set
	 * before any worm is built.
	 */
	private int sqsz, rows, cols, ex, ey, maxLen;
	/**
	 * Indexed by worm number in parse order, with four entries for worm indexes 0 to 3; each
	 * shadow colour is a pale form of the worm colour at the same index.
	 */
	Color[] wormCols = {new Color(0xcc),new Color(0xcc0000),new Color(0xcc00),new Color(0xcccc00)};
	Color[] shadowCols = {new Color(0x9999ff),new Color(0xff9999),new Color(0x99ff99),new Color(0xffff99)};
	Dimension curDim;
	/**
	 * The end cell of curWorm grabbed on mouse press, or null when no drag is in progress; both
	 * are cleared on release.
	 */
	Point curEnd = null;
	worm curWorm = null;
	Vector wormSet;

	public ixrarix_2()
	{
		// Sample: a 4x4 grid with one worm whose body starts at (1,2) and whose shadow starts at
		// (1,1), each followed by nine moves.
		this("sample", "4412WNNEEESSW11WSSEEENNW");
	}
	public ixrarix_2(String titleStr, String encStr)
	{
		this.titleStr = titleStr;
		this.encStr = encStr;
		setBackground(Color.white);
		setForeground(Color.black);
		loadPuzz();
	}
	public String puzzType() { return "Wriggle"; }
	public String puzzAbout() { return "Wriggle Version 0.2"; }
	public String puzzConcept() { return null; }
	public String puzzCopyRight() { return null; }
	public boolean wantNEWS() { return false; }
	public boolean animated() { return false; }
	public Dimension prefSize() { return new Dimension (400, 400); }
	public boolean resizeOK() { return true; }
	public String title() { return titleStr; }
	public Canvas getCanvas() { return this; }
	public void returnFocus() { requestFocus(); }
	public void abort() {}
	public boolean setSeq(String s) { return false; } 
	public String getSeq() { return null; }
	public Panel getRules() {
		Panel p = new Panel();
		TextArea ta = new TextArea("", 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		ta.append("Use the mouse to drag the wriggley worms until each worm ");
		ta.append("covers the squares of its own colour, leaving only white ");
		ta.append("squares uncovered. You can drag a worm from either end. ");
		ta.append("Worms cannot cross or overlap. ");
		p.add(ta);
		return p;
	}
	public void reinit() {restart();}
	public void restart()
	{
		haveWon=false;
		loadPuzz();
		repaint();
	}
	//------------------------------------------------------------------
	public void mouseDrag(int px, int py)
	{
		if (haveWon) return;
		if (curEnd == null) return;
		// Converts the pointer to a cell: with ex 40 and sqsz 80, px 130 gives pX 90 and column 1;
		// points outside the grid are ignored.
		int pX = px - ex;
		int pY = py - ey;
		if (pX < 0 || pY < 0) return;
		if (pX >= sqsz * cols || pY >= sqsz * rows) return;
		int cX = pX / sqsz; 
		int cY = pY / sqsz; 
		Point pp = new Point(cX, cY);
		// Only a move into a different cell counts, so small motions inside the end's own square
		// do nothing.
		if (curEnd.equals(pp)) return;
		// Any occupied cell blocks the move, including this worm's own cells, even the tail cell
		// that a head move would vacate.
		for (int i = 0; i < wormSet.size(); i++) {
			worm w = (worm)(wormSet.elementAt(i));
			if (w.contains(pp)) return;
		}
		if (!curWorm.validate(curEnd, pp)) return;
		curWorm.drag(curEnd, pp);
		// drag put the new point at the same end, so looking it up again gives the end to follow
		// on the next drag event.
		curEnd = curWorm.getEnd(pp);
		repaint();
		checkForWin();
	}
	//------------------------------------------------------------------
	public void mouseClick(boolean up, int px, int py)
	{
		if (haveWon) return;
		// Release ends the drag; a press keeps curWorm null unless the cell is some worm's end, so
		// later drags are then ignored.
		if (up) {
			curWorm = null;
			curEnd = null;
			return;
		}
		int pX = px - ex;
		int pY = py - ey;
		if (pX < 0 || pY < 0) return;
		if (pX >= sqsz * cols || pY >= sqsz * rows) return;
		int cX = pX / sqsz; 
		int cY = pY / sqsz; 
		Point pp = new Point(cX, cY);
		curEnd = null;
		curWorm = null;
		for (int i = 0; i < wormSet.size(); i++) {
			worm w = (worm)(wormSet.elementAt(i));
			if ((curEnd = w.getEnd(pp)) != null) {
				curWorm = w;
				break;
			}
		}
	}
	public void navigate(int d) {}
	public boolean checkForWin()
	{
		// Once haveWon is set, drags and clicks are ignored and only restart clears it.
		if (haveWon) return true;
		for (int i = 0; i < wormSet.size(); i++) {
			worm w = (worm)(wormSet.elementAt(i));
			if (!w.onTarget()) return false;
		}
		haveWon = true;
		popMsg("Win!", "Congratulations");
		return true;
	}
	private boolean loadPuzz()
	{
		// Works out what size grid to have, and the initial values in it.
		// Returns true if size & format OK, else false.
		if (encStr == null)
			return false;
		char c1 = encStr.charAt(0);
		char c2 = encStr.charAt(1);
		if (!(Character.isDigit(c1) && Character.isDigit(c2)))
			return false;
		// Width comes first, then height; both must be decimal digits, so "44" gives a 4x4 grid,
		// and fewer than two rows or columns rejects the encoding.
		cols = Character.digit(c1, 16);
		rows = Character.digit(c2, 16);
		maxLen = 0;
		if (rows > 16 || cols > 16)
			return false;
		char  cc;
		if (rows < 2 || cols < 2)
			return false;
		int curLen = 0;
		int num = 0;
		int x, y;
		// First pass counts digit pairs and measures letter runs, comparing a run with maxLen when
		// the next pair is reached; maxLen ends one higher because n moves after a start cell give
		// n+1 points, so the sample's nine moves give 10.
		for (int c = 2; c < encStr.length(); c++) {
			cc = encStr.charAt(c);
			if (Character.isDigit(cc)) {
				if (!Character.isDigit(encStr.charAt(c + 1)))
					return false;
				num++;
				c++;
				if (curLen > maxLen) maxLen = curLen;
				curLen = 0;
			} else {
				curLen++;
			}
		}
		maxLen++;
		// Each worm needs two pairs, one starting its body and one starting its shadow.
		if ((num & 1) != 0) return false;
		worm curWorm = null;
		wormSet = new Vector();
		x = 0;
		y = 0;
		int i = 0;
		// Second pass: the first pair starts worm 0's body; each later pair either switches the
		// current worm to its shadow or, if already in its shadow, stores it and starts the next
		// worm with the next colour index. Letters step x or y by one and append that point.
		for (int c = 2; c < encStr.length(); c++) {
			cc = encStr.charAt(c);
			if (Character.isDigit(cc)) {
				c++;
				char cc2 = encStr.charAt(c);
				x = Character.digit(cc, 16);
				y = Character.digit(cc2, 16);
				if (c == 3) {
					curWorm = new worm(i++, x, y);
				} else {
					if (curWorm.shadow()) {
						wormSet.addElement(curWorm);
						curWorm = new worm(i++, x, y);
					} else curWorm.startShadow(x, y);
				}
			} else {
				if (cc == 'W') {
					x--;
					curWorm.extend(x, y);
				} else if (cc == 'E') {
					x++;
					curWorm.extend(x, y);
				} else if (cc == 'S') {
					y++;
					curWorm.extend(x, y);
				} else if (cc == 'N') {
					y--;
					curWorm.extend(x, y);
				}
			}
		}
		// The last worm is stored here, since no following pair stores it.
		if (curWorm != null) {
			wormSet.addElement(curWorm);
			i++;
		}
		puzz = new int [rows][cols];
		return true;
	}
	private void popMsg(String title, String msg)
	{
		Panel msgPanel = null;
		Container p;
		// Walks up the container chain to the enclosing Frame, which the popup needs as owner;
		// without one no message is shown, though the win still counts.
		for (p = getParent(); p != null && !(p instanceof Frame); p = p.getParent());
		if (p == null) return;
		msgPanel = new Panel();
		msgPanel.add(new Label(msg));
		new popUpMessage((Frame)p, title, msgPanel);
	}
	public void calcSqSz()
	{
		int sx, sy;
		// Dividing by one more than the cell count leaves at least half a square of margin per
		// side: a 400x400 canvas with 4 columns gives sqsz 80 and ex (400-320)/2 = 40, centring
		// the grid.
		sx = curDim.width / (cols + 1);
		sy = curDim.height / (rows + 1);
		sqsz = sx < sy ? sx : sy;
		ex = (curDim.width - sqsz * cols) / 2;
		ey = (curDim.height - sqsz * rows) / 2;
	}
	public void myDrawOval(Graphics g, Color c, int offset, int x, int y, int w, int h)
	{
		if (c != null) g.setColor(c);
		// Coordinates are relative to the grid origin; offset shrinks the shape by that many
		// pixels on every side.
		g.drawOval(ex + x + offset, ey + y + offset, w - 2 * offset, h - 2 * offset);
		g.fillOval(ex + x + offset, ey + y + offset, w - 2 * offset, h - 2 * offset);
	}
	public void myDrawRect(Graphics g, Color c, int offset, int x, int y, int w, int h)
	{
		if (c != null) g.setColor(c);
		g.drawRect(ex + x + offset, ey + y + offset, w - 2 * offset, h - 2 * offset);
		g.fillRect(ex + x + offset, ey + y + offset, w - 2 * offset, h - 2 * offset);
	}
	public void update(Graphics g)
	{
		Dimension d = getSize();
		// A size change recomputes the layout and drops the off-screen image so it is recreated at
		// the new size.
		if (curDim == null || !curDim.equals(d)) {
			curDim = d;
			calcSqSz();
			offScrImg = null;
		}
		// A canvas too small to give each square a pixel draws nothing.
		if (sqsz == 0) return;
		if (offScrImg == null)
			offScrImg = createImage(curDim.width, curDim.height);
		Graphics offG = offScrImg.getGraphics();
		offG.setColor(getBackground());
		offG.fillRect(0, 0, curDim.width, curDim.height);
		worm w;
		// Order matters: shadows first, grid lines over them, worms on top, all off screen before
		// one copy to the display.
		for (int i = 0; i < wormSet.size(); i++) {
			w = (worm)(wormSet.elementAt(i));
			w.drawShadow(offG);
		}
		offG.setColor(Color.lightGray);
		for (int r = 0; r <= rows; r++)
			offG.drawLine(ex, ey + sqsz * r, ex + sqsz * cols, ey + sqsz * r);
		for (int c = 0; c <= cols; c++)
			offG.drawLine(ex + sqsz * c, ey, ex + sqsz * c, ey + sqsz * rows);
		for (int i = 0; i < wormSet.size(); i++) {
			w = (worm)(wormSet.elementAt(i));
			w.drawWorm(offG);
		}
		g.drawImage(offScrImg, 0, 0, this);
		offG.dispose();
	}
	public void paint(Graphics g)
	{
		// Routes paint through update so every repaint uses the off-screen image.
		update(g);
	}
	/**
	 * Holds one worm's body, ordered from head body[0] to tail body[bLen-1], and its target shadow
	 * cells; both arrays have maxLen slots, filled in parse order.
	 */
	class worm {
		Point[] body;
		Point[] shadow;
		Color wColor, sColor; 
		int bLen = 0, sLen = 0;
		private boolean inShadow = false;
		worm(int col, int x, int y)
		{
			body = new Point[maxLen];
			shadow = new Point[maxLen];
			wColor = wormCols[col];
			sColor = shadowCols[col];
			bLen = 0; sLen = 0;
			extend(x, y);
		}
		void startShadow(int x, int y)
		{
			inShadow = true;
			extend(x, y);
		}
		boolean shadow() { return inShadow; }
		void extend(int x, int y)
		{
			if (inShadow) {
				shadow[sLen] = new Point(x, y);
				sLen++;
			} else {
				body[bLen] = new Point(x, y);
				bLen++;
			}
		}
		boolean onTarget()
		{
			// Extra body cells do not matter; only coverage of every shadow cell counts.
			for (int i = 0; i < sLen; i++) {
				if (!contains(shadow[i])) return false;
			}
			return true;
		}
		void drag(Point curEnd, Point newPt)
		{
			// Moving the head shifts every point one slot toward the tail and drops the old tail,
			// so length stays fixed; the tail case mirrors this. Body (1,2),(0,2) with the head
			// moved to (1,3) becomes (1,3),(1,2).
			if (isHead(curEnd)) {
				for (int j = bLen-1; j>0; j--) body[j] = body[j-1];
				body[0] = newPt;
			} else if (isTail(curEnd)) {
				for (int j = 0; j<bLen-1; j++) body[j] = body[j+1];
				body[bLen-1] = newPt;
			}
		}
		boolean isHead(Point pt) { return body[0].equals(pt); }
		boolean isTail(Point pt) { return body[bLen-1].equals(pt); }
		Point getEnd(Point pp) // return the end if it's one of our ends
		{
			// A one-cell worm matches the first test, so it reports its head.
			if (body[0].equals(pp)) return body[0];
			if (body[bLen-1].equals(pp)) return body[bLen-1];
			return null;
		}
		boolean validate(Point curEnd, Point newPt)
		{
			// Is the new pt 1 unit away from current end
			int dx = curEnd.x - newPt.x;
			int dy = curEnd.y - newPt.y;
			// Only orthogonal neighbours pass: from (2,2) to (2,3), dx is 0 and dy is -1;
			// diagonals fail.
			if (dx == 0 && (dy == -1 || dy == 1)) return true;
			if (dy == 0 && (dx == -1 || dx == 1)) return true;
			return false;
		}
		void drawWorm(Graphics g)
		{
			int ex1 = 0, ey1 = 0, x, y;
			// Each segment is a circle inset by a tenth of a square; after the first, a second
			// circle half a square back toward the previous segment bridges the gap so neighbours
			// join.
			int mthick = sqsz / 10;
			int thickness = sqsz / 10;
			int p = sqsz / 2;
			g.setColor(wColor);
			for (int i = 0; i < bLen; i++) {
				x = body[i].x;
				y = body[i].y;
				myDrawOval(g, null, thickness, x * sqsz, y * sqsz, sqsz, sqsz);
				if (i > 0) {
					if (ex1 < x)
						myDrawOval(g, null, mthick, x * sqsz - p, y * sqsz, sqsz, sqsz);
					if (ex1 > x)
						myDrawOval(g, null, mthick, x * sqsz + p, y * sqsz, sqsz, sqsz);
					if (ey1 < y)
						myDrawOval(g, null, mthick, x * sqsz, y * sqsz - p, sqsz, sqsz);
					if (ey1 > y)
						myDrawOval(g, null, mthick, x * sqsz, y * sqsz + p, sqsz, sqsz);
				}
				ex1 = x;
				ey1 = y;
			}
		}
		void drawShadow(Graphics g)
		{
			g.setColor(sColor);
			int x, y;
			for (int i = 0; i < sLen; i++) {
				x = shadow[i].x;
				y = shadow[i].y;
				// Shadow cells fill whole squares with no inset.
				myDrawRect(g, null, 0, x * sqsz, y * sqsz, sqsz, sqsz);
			}
		}
		boolean contains(Point pp)
		{
			for (int i = 0; i < bLen; i++) if (body[i].equals(pp)) return true;
			return false;
		}
	}
}
