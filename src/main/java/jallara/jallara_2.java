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
import java.util.Vector;

import renvoLix.designPuzz;
import renvoLix.dragPuzz;
import renvoLix.keyPuzz;
import renvoLix.popUpMessage;
import renvoLix.solvePuzz;
import renvoLix.stdPuzz;


/**
 * Grid puzzle of coloured worms that are dragged by either end. It has a play mode and a design
 * mode; the bottom two rows lie outside the main grid.
 */
public class jallara_2 extends Canvas implements stdPuzz, dragPuzz, designPuzz, keyPuzz, solvePuzz
	{ private String titleStr, encStr, oTitleStr, oEncStr, dEncStr;	// main puzzle stuff
	private int puzz[][];
	private Image offScrImg;
	private int sqsz, rows, cols, ex, ey, maxLen;
	private boolean haveWon = false;
	private boolean dMode = false;
	/**
	 * Moves are separated by "/", and each starts with the end's label, e.g. "B:UR/BT:D" is two
	 * moves.
	 */
	StringBuffer moveSeq;

	/**
	 * Worm colour and key letter are looked up by worm index, so an index past 14 has no colour.
	 */
	Color wormCols[]= {Color.blue, Color.red, Color.green, Color.yellow, Color.magenta,Color.cyan,Color.orange,Color.pink,Color.red, Color.green, Color.yellow, Color.magenta,Color.cyan,Color.orange,Color.pink};
	char wormKey[]= {'B','R','G','Y','M','C','O','P','B','R','G','Y','M','C','O','P'};
	
    static final int UU = 0;
    static final int RR = 1;
    static final int DD = 2;
    static final int LL = 3;
	/**
	 * Ordered to match the UU/RR/DD/LL values that validate() returns.
	 */
	char step[]={'U','R','D','L'};
	
	/**
	 * Tints for dot cells, indexed by the dot value stored in puzz, modulo the table's length.
	 */
	Color halfCols[]={
			new Color(0x9999ff),
			new Color(0xff9999),
			new Color(0x99ff99),
			new Color(0xffff99),
			new Color(0xff9999),
			new Color(0x99ff99),
			new Color(0xffff99),
	};
	
	Dimension curDim;
	Point curEnd=null;									// current worm end
	Point flagP=null; 
	worm tmpW=null;
	worm flagW=null; 
	worm curWorm=null; 									// .. and the relevant worm
	worm editWorm=null; 								// - worm to edit in design mode
	/**
	 * Compared by reference with curEnd. A new move is counted only when a different end object is
	 * dragged.
	 */
	Point movingEnd=null;								// last moving end in play mode
	Vector wormSet;
	int movecount;

	// === constructor / initialisation ================
	public jallara_2() { this("sample","4412WNNEEESSW11WSSEEENNW"); }				// sample

	/**
	 * Originals are kept so that reinit() can return to them after design edits.
	 */
	public jallara_2(String titleStr, String encStr)
		{ this.titleStr=titleStr; this.encStr=encStr;	// our starting point
		oTitleStr=titleStr; oEncStr=encStr; // note original starting point
		setBackground(Color.white); setForeground(Color.black);
		loadPuzz();
		}
	
	// === interface stuff =============================

	// -- misc ---
	public String puzzType() { return "Jallara"; }
	public String puzzAbout() { return "Jallara Version 0.5"; }
	public String puzzConcept() { return null; }
	public String puzzCopyRight() { return null; }	
	// -- typical behaviour --- 
	public boolean wantNEWS() { return false; }			// want NEWS panel ?
	public boolean animated() { return false; }			// whether we would like timer callbacks, in animate();
	public boolean resizeOK() { return true; }			// whether comfortable with resizes at any time
	public String title() { return titleStr; }
	public Canvas getCanvas() { return this; }
	public void returnFocus() { requestFocus();	} 
	public void abort() { ; }							// routine called to abort ongoing process.
	public Dimension prefSize() { return new Dimension(640,400); }
	// ---- solution management ... ---
	public boolean setSeq(String seq) { return false; }
	public String getSeq() { return null; }
	
	public Panel getRules()										// return rules, if we have any...
		{ Panel p= new Panel();
		  TextArea ta = new TextArea("",8,40,TextArea.SCROLLBARS_VERTICAL_ONLY);
			 ta.append("TBD");
		  p.add(ta);
		  return p;
		}

	public void reinit() { encStr=oEncStr; dEncStr=oEncStr; titleStr=oTitleStr; restart(); }		// reinit
	
	public void restart() { haveWon=false; movecount=0; moveSeq= new StringBuffer(); movingEnd=null;				// restart
			// In design mode a restart returns to the layout captured on entering design mode, not
			// the original.
			if (dMode) { encStr=dEncStr; } // grab design mode restart
			loadPuzz(); if (dMode) { editWorm=null; addTmpWorm(); } repaint(); }
	
	// == mouse =========================================
	
	public void mouseDrag(int mx, int my)	
	{ if (curEnd==null) return; // no current 'end' we were dragging around ..
	// Converts to grid-relative pixels, using the offsets from calcSqSz().
	mx-=ex; my-=ey;
	if (mx<0 || my<0 || mx>=sqsz*cols || my>=sqsz*rows ) { return; } // ignore if off grid
	int col=mx/sqsz; int row=my/sqsz;
	Point p= new Point(col,row);
	if (curEnd.equals(p)) return; // ignore
	if (puzz[row][col]==15) { return; } // obstacle
// in play mode, only drag if empty OR our colour
	if (!dMode && puzz[row][col]>=0 && curWorm.index!=puzz[row][col] ) return;
    // The target must be one orthogonal step from the end. The result also indexes step[].
    int t=curWorm.validate(curEnd,p);
	if (t<0) { return; }											// ignore if result is invalid
	// Leaves nw as the first worm covering p, or null.
	worm nw=null; for (int i=0; i<wormSet.size(); i++) { nw=(worm)wormSet.elementAt(i); if (nw.contains(p)) break; nw=null; } // crash into part of another worm IF wanting to !!	
	// Editing a selected worm: dragging onto its own body contracts that end, dragging onto an
	// empty cell extends it. Without a selection, design mode falls through to a plain move.
	if (dMode && editWorm!=null)									// dMode: extend ?
		{ if (editWorm!=null) 
				{ if (nw!=null && nw!=curWorm) return;					// no extension into another!
				   // getEnd() returns null if p is not the new end, which stops further dragging.
				   if (curWorm.isHead(curEnd)) { if (curWorm.contains(p)) { curWorm.removeHead(); } else { curWorm.extendHead(p); }; curEnd=curWorm.getEnd(p); } else // head extension or contract
						 { if (curWorm.contains(p)) { curWorm.removeTail(); } else { curWorm.extendTail(p); }; curEnd=curWorm.getEnd(p); } // tail extension or contract
				  repaint();
			}}
		else
		{if (nw!=null) return;											// ignore any move into other worms
		// drag() rewrites coordinates in place, so curEnd keeps the same Point object and the move
		// counter stays put.
		curWorm.drag(curEnd,p);									// do move, set new end
		curEnd=(curWorm.getEnd(p)); 
		if (curEnd!=movingEnd) { movecount++; if (moveSeq.length()>0) { moveSeq.append("/"); } moveSeq.append(curWorm.getLabel(curEnd)); }
		moveSeq.append(step[t]);
		movingEnd=curEnd;
		// Once the spare base worm is dragged wholly onto the main grid, a fresh spare is placed
		// at the base.
		if (dMode && curWorm.equals(tmpW) && tmpW.onMainGrid()) { addTmpWorm(); } // new temp worm
		repaint();
		if (!dMode) checkForWin();
		}
	}
	
	/**
	 * Play mode selects only a worm's end cell. Design mode toggles obstacles on empty cells and
	 * needs two clicks on the same cell to toggle a worm's selection.
	 */
	public void mouseClick(boolean released, int mx, int my) 	// press -> pick a worm.
	{ mx-=ex; my-=ey;
	  if (mx<0 || my<0 || mx>=sqsz*cols || my>=sqsz*rows ) { return; } // ignore if off grid
	  Point p= new Point(mx/sqsz,my/sqsz);
	  // A release deletes a selected single-unit worm. Indices are renumbered so colours and
	  // dots still match positions.
	  if (released && dMode && editWorm!=null && editWorm.bLen==1) { wormSet.removeElement(editWorm); curWorm=null; editWorm=null; rebaseWormSet(); repaint(); }
	  curEnd=null; curWorm=null; if (released) return;
	  Point np=null;
	  worm w, w1=null;
	  for (int i=0; i<wormSet.size(); i++) 
	  { w=(worm)wormSet.elementAt(i); if (w.contains(p)) { w1=w;np=w1.getEnd(p); } if (w1!=null) break; } // look for workable worm..
	  if (!dMode) // play mode only !
		{ if (np==null) return;
		  curWorm=w1; curEnd=np; // select in play mode only
		  return;
		}	
									  
	  // design mode:
	  curWorm=w1; curEnd=np;  		// set freely in design mode
	  if (w1==null) { flagP=null; flagW=null; editWorm=null; }
	  // Only free cells (-1) and obstacles (15) toggle. Dot cells are left alone.
	  if (w1==null && puzz[p.y][p.x]==-1) { puzz[p.y][p.x]=15; } else // add obstacle
	  if (w1==null && puzz[p.y][p.x]==15) { puzz[p.y][p.x]=-1; } else // remove obstacle
	  if (w1!=null)  { 
		  // A click on a different cell or worm cancels the pending first click.
		  if (!p.equals(flagP) || !w1.equals(flagW)) { flagW=null; flagP=null; }			// reset;
		  if (flagP==null) { flagP=p; flagW=w1; if (editWorm!=w1) { editWorm=null;} } // nominate -or- unselect if another!
		  else 
		  	if (p.equals(flagP)) // second click on the flagged point
				{ if (editWorm==w1) { editWorm=null; } else { editWorm=w1; } // toggle selection of this worm for editing
				flagP=null; flagW=null; // stop flag
				}
		}
	  repaint();
	  }
	
	public void navigate(int dir) { ; } // do nothing

	// == outcome managemnt ============================
	public boolean checkForWin()			// notify win
	{ if (dMode) return false; // ignore in design mode
	  if (haveWon) return true; // do only once..
	  // Won when any worm covers the bottom-left cell. haveWon latches, so the message pops only
	  // once.
	  for (int i=0; i<wormSet.size(); i++) if ( ((worm)wormSet.elementAt(i)).contains(new Point(0,rows-1))) { haveWon=true; break; }	// check base collision
	if (!haveWon) return false;
	popMsg("Congratulations!","===  Code : W5G9X  ===");
	return true;
	}

	// == key events ================== please use sparingly !!! =====================

	public boolean keyPress(char ch) 
	{ if (!dMode) return false; 
	// 'd' deletes the selected worm.
	if ((ch=='d') && editWorm!=null) { wormSet.removeElement(editWorm); flagW=null; editWorm=null; curWorm=null; rebaseWormSet(); }
	// 'b' swaps the selected worm with the worm at index 0. This relies on each worm's index
	// equalling its position in wormSet.
	if ((ch=='b') && editWorm!=null && editWorm.index!=0)
		{ worm tw; 
		  for (int i=0; i<wormSet.size(); i++) 				// probably missing the point of vectors here somewhat !!
			{ tw=(worm)wormSet.elementAt(i);
			  // The element at ti is removed before the one at 0 so that ti still points at the
			  // right slot; ti is always above 0 here.
			  if (tw.index==0) { int ti=editWorm.index; editWorm.index=0; tw.index=ti; wormSet.removeElementAt(ti); wormSet.removeElementAt(0); wormSet.insertElementAt(editWorm,0); wormSet.insertElementAt(tw,ti); repaint(); break; }
			}
		}
	repaint();
	return true;
	}

	// == solution management ====================================================
	
	public void setSoln(String solnStr) { ; }
	public Panel getSolnInfo()							// return a panel with puzzle and moves on it
			{ StringBuffer info= new StringBuffer("");
				info.append("Puzz: "+encodePuzz());
				info.append("\nMoves: "+moveSeq);
				info.append("\nSoln: tbd");
				Panel p= new Panel();
				p.add(new TextArea(info.toString(), 4,80));
				return p;
			}
			
	public int solnCount() { return 0; }		// number available?

	// === special board design stuff =================================================
	
	public void playMode() 
	{ dMode=false;
	  tidyUpAndSaveState();
	  // Title counts rows-2 because the bottom two rows are outside the main grid.
	  movecount=0; moveSeq=new StringBuffer(); curEnd=null; movingEnd=null; setBackground(Color.white); titleStr="Hand-edit ("+cols+"x"+(rows-2)+")"; repaint(); }
	public void designMode() 
	{ dMode=true;  
	  tidyUpAndSaveState();
	  movecount=0; moveSeq=new StringBuffer(); curEnd=null; movingEnd=null; dEncStr=encStr; setBackground(Color.lightGray); titleStr="Edit-me ("+cols+"x"+(rows-2)+")"; addTmpWorm(); repaint(); }
	
	private void tidyUpAndSaveState() { editWorm=null; 								// tidy up before making encoded state
		  tmpW=null; flagW=null; flagP=null;
		  // Drops every worm touching the bottom two rows, including the spare base worm. It walks
		  // backwards so removals don't skip elements.
		  for (int i=wormSet.size()-1; i>=0; i--) { worm w; w=(worm)wormSet.elementAt(i); if (!w.onMainGrid()) { wormSet.removeElement(w); } } 
		  rebaseWormSet();	  
		  encStr=encodePuzz(); // re-encode
		  }
	
	
	// ======= some privates ======================================
	
	// == puzzle encoding/decoding ..
	
	String hexChar(int v) { String s= Integer.toHexString(v); return s.toLowerCase(); }
	
	/**
	 * Format: one hex digit each for cols and rows, then each worm, then "#xy" obstacles and "^xy"
	 * plus a dot value. For example, 4 cols and 4 rows start "44".
	 */
	private String encodePuzz() 
		{ StringBuffer p= new StringBuffer(""+hexChar(cols)+hexChar(rows)); 						// first bits wH as hex..
		  for (int i=0; i<wormSet.size(); i++) { worm w=(worm)wormSet.elementAt(i); p.append(w.getEnc()); }
		  for (int y=0; y<rows; y++) for (int x=0; x<cols; x++)  // extras..
			{ if (puzz[y][x]==15) p.append("#"+hexChar(x)+hexChar(y));	// obstacle
			   else if (puzz[y][x]>=0) p.append("^"+hexChar(x)+hexChar(y)+puzz[y][x]);
			}
		  return p.toString();
		}

	/**
	 * Index must equal position: colour, key letter and dot ownership all follow index.
	 */
	private void rebaseWormSet() { worm w; for (int i=0; i<wormSet.size(); i++) { w=(worm)wormSet.elementAt(i); w.index=i; }  } // renumber worms by position
		
	/**
	 * Only lowercase a to f count as hex. Uppercase letters give -1, so direction letters and
	 * markers never read as digits.
	 */
	private int getNum(char c) { int v= Character.digit(c,10); if (v>=0) return v; 
				if (c=='a') { return 10; } else												// hex, or -1
				if (c=='b') { return 11; } else
				if (c=='c') { return 12; } else
				if (c=='d') { return 13; } else 
				if (c=='e') { return 14; } else 
				if (c=='f') { return 15; }
				return -1;
			}
	
	/**
	 * Two passes: the first checks that worm starts and ends pair up, the second builds worms,
	 * obstacles and dots.
	 */
	private boolean loadPuzz()											// .main load decoder
		{ if (encStr==null) return false;
		  boolean legacyStuff=false;
		  char c0= encStr.charAt(0); // width as hex digit
		  char c1= encStr.charAt(1); // height as hex digit
		  cols=getNum(c0); rows=getNum(c1);
	      // getNum() never returns more than 15, so the sizes loaded are 2 to 15.
	      maxLen=0; if (rows<2 || rows>16 || cols<2 || cols>16) return false;
		  puzz=new int[rows][cols]; for (int y=0; y<rows; y++) for (int x=0; x<cols; x++) puzz[y][x]=-1;
		  // 1) scan stage only : count worm parts and lengths .. no inclusion in worm set yet
		 int partcnt=0; int wcnt=0; int tlen=0;
		 for (int i=2; i<encStr.length(); i++) { char c= encStr.charAt(i); char c2 = (i+1<encStr.length()) ? encStr.charAt(i+1) : ' '; int v= getNum(c); int v2=getNum(c2); 
				// Uppercase 'B' on a grid narrower than 10 switches on the alternate obstacle and
				// dot markers.
				if (c=='B' && cols<10) legacyStuff=true;
				// Worm data ends at the first obstacle or dot marker.
				if (c=='#' || (c=='B' && legacyStuff) || c=='^' || (c=='b' && legacyStuff)) break; // obstacles next !
				// A digit pair and an 'X' each count as one part. A digit not followed by another
				// digit rejects the string.
				if (c=='X') { partcnt++; if (tlen>maxLen) maxLen=tlen; tlen=0; } // end of worm
				else if (v>=0) { if (v2<0) return false; partcnt++; i++; if (tlen>maxLen) maxLen=tlen; tlen=0; } // new worm
			   else { tlen++; }
			 }
		// The scanned longest length is overridden, so every worm holds 32 units, or one per grid
		// cell if that is more.
		maxLen++; maxLen=Math.max(32,rows*cols);
		if ((partcnt & 1) != 0) return false; // cannot .. parts must be even
		// 2) add the worms
		worm w=null; wormSet= new Vector();
		  int sx=0; int sy=0;
  	      for (int i=2; i<encStr.length(); i++) 
			{ char c= encStr.charAt(i); int v= getNum(c); 
				// A worm is added only at 'X'. A digit pair before 'X' moves the cursor within the
				// same worm without starting a new one.
				if (c=='X') { wormSet.addElement(w); w=null; } // end
				else if (c=='#' || (c=='B' && legacyStuff)) { sx=getNum(encStr.charAt(i+1)); sy=getNum(encStr.charAt(i+2)); puzz[sy][sx]=15; i+=2; } // obstacle	
				else if (c=='^' || (c=='b' && legacyStuff)) { sx=getNum(encStr.charAt(i+1)); sy=getNum(encStr.charAt(i+2)); int dot=getNum(encStr.charAt(i+3)); puzz[sy][sx]=dot; i+=3; } // dot
			     else if (v>=0) 
			    	{ sx=v; v=getNum(encStr.charAt(i+1)); sy=v; 
			    	  // Only the first coordinate pair after an 'X' or at the start creates a
			    	  // worm.
			    	  if (w==null) { w = new worm(wcnt++,sx,sy); }  // then they set the first element..
					  i+=1; }
					  else if (w!=null)
					{ if (c=='W') { sx--; w.addUnit(sx,sy); }
					  else if (c=='E') { sx++; w.addUnit(sx,sy); }
					  else if (c=='S') { sy++; w.addUnit(sx,sy); }
					  else if (c=='N') { sy--; w.addUnit(sx,sy); }
			    	  }			      
			}
		// Keeps a trailing worm that has no closing 'X'.
		if (w!=null) { wormSet.addElement(w); wcnt++; } // just in case ...
		return true;
		}
	
	/**
	 * Two-unit spare worm at the bottom-left, the same cell that counts as a win in play mode.
	 */
	private void addTmpWorm() { tmpW=new worm(wormSet.size(),0,rows-1); tmpW.addUnit(1,rows-1); wormSet.addElement(tmpW); } // extra worm..base
	
	/**
	 * The popup needs an enclosing Frame. Without one no message is shown.
	 */
	private void popMsg(String msg1,String msg2)											// POP a message
		{ Container parent=getParent(); while (parent!=null && !(parent instanceof Frame)) parent = parent.getParent();
		  if (parent==null) return; // fails..
		  Panel p= new Panel();
		  p.add(new Label(msg2));
		  new popUpMessage( (Frame)parent, msg1, p ); }

	// == draw stuff ===================================================
	
	public void calcSqSz() { 			// resets square size needed...
		// Dividing by cols+1 and rows+1 leaves at least half a square of margin. At 640x400 with a
		// 4x4 grid, sqsz=min(128,80)=80, ex=160, ey=40.
		int sqX=curDim.width/(cols+1); int  sqY=curDim.height/(rows+1);
		if (sqX<sqY) sqsz=sqX; else sqsz=sqY;	
		ex=(curDim.width-sqsz*cols)/2; ey=(curDim.height-sqsz*rows)/2;
		}

	
	// == drawing ===================
	
	public void myDrawOval(Graphics g, Color fillCol, int inset, int ox, int oy, int w, int h, boolean hl) 
		{ if (fillCol!=null) g.setColor(fillCol);
		  g.drawOval(ex+ox+inset,ey+oy+inset,w-2*inset,h-2*inset);
		  g.fillOval(ex+ox+inset,ey+oy+inset,w-2*inset,h-2*inset);
		  if (!hl) return;
		  g.setColor(Color.black);
		  g.drawOval(ex+ox+inset,ey+oy+inset,w-2*inset,h-2*inset);
		  if (fillCol!=null) g.setColor(fillCol); }

	public void myDrawRect(Graphics g, Color fillCol, int inset, int ox, int oy, int w, int h) 
		{ if (fillCol!=null) g.setColor(fillCol);
		  g.drawRect(ex+ox+inset,ey+oy+inset,w-2*inset,h-2*inset);
		  g.fillRect(ex+ox+inset,ey+oy+inset,w-2*inset,h-2*inset);
		} 
	
	public void update(Graphics g)
		{ Dimension d= getSize();
		  // Redoes sizes and drops the offscreen image whenever the canvas size changes.
		  if (curDim==null || !curDim.equals(d)) { curDim=d; calcSqSz(); offScrImg=null; }
		  // sqsz is 0 when the canvas is narrower than cols+1 pixels or shorter than rows+1.
		  if (sqsz==0) return; // avoid div / 0...
		  if (offScrImg==null) offScrImg=createImage(curDim.width,curDim.height);
		  Graphics offG=offScrImg.getGraphics();
		  offG.setColor(getBackground()); offG.fillRect(0,0,curDim.width,curDim.height);
		  int x,y,i;
		  int inset= sqsz/3;
		  for (y=0; y<rows; y++) for (x=0; x<cols; x++) 
		  { if (puzz[y][x]==15) { offG.setColor(Color.darkGray); myDrawRect(offG,null,0,sqsz*x,sqsz*y,sqsz,sqsz); } // obstacle 
		    else if (puzz[y][x]>=0) { offG.setColor(halfCols[puzz[y][x]%halfCols.length]); myDrawRect(offG,null,inset,sqsz*x,sqsz*y,sqsz,sqsz); }
		  }
		  if (!dMode)
			{ offG.setColor(Color.black);
			  offG.drawString(""+movecount,ex+4,ey+sqsz*rows-4);
			}
		  offG.setColor(Color.black); for (y=0; y<=rows; y++) offG.drawLine(ex,ey+sqsz*y,ex+sqsz*cols,ey+sqsz*y);
		  for (x=0; x<=cols; x++) offG.drawLine(ex+sqsz*x,ey,ex+sqsz*x,ey+sqsz*rows); // grid
		  // Worms are drawn after the grid lines so that they sit on top.
		  for (i=0; i<wormSet.size(); i++) ((worm)wormSet.elementAt(i)).drawWorm(offG);
		  g.drawImage(offScrImg, 0, 0, this);
		  offG.dispose();
		}
	public void paint(Graphics g) { update(g); }
// ================= worm class ===================================================================================
	class worm
		{
			public Point body[]=null;
			Color wColor; int bLen=0; public int index;
		
		/**
		 * The body array is fixed at maxLen units. Extending past it throws.
		 */
		worm(int i, int x,int y) { index=i; body= new Point[maxLen]; // max length with worm
			wColor=wormCols[index];
			bLen=0; addUnit(x,y); // first unit is the head
			}
		    String hexChar(int v) { String s= Integer.toHexString(v); return s.toLowerCase(); }
			/**
			 * Head coordinates as two hex digits, then one compass letter per step and a final
			 * "X". Head (1,2) followed by (0,2) gives "12WX".
			 */
			String getEnc() { StringBuffer p= new StringBuffer(""+hexChar(body[0].x)+hexChar(body[0].y)); 				// first bit of it.
							  for (int i=1; i<bLen; i++)
								{ int px=body[i-1].x; int py=body[i-1].y;
								 if (body[i].x==px-1) p.append("W");
								 else if (body[i].x==px+1) p.append("E");
								 else if (body[i].y==py-1) p.append("N");
								 else if (body[i].y==py+1) p.append("S");
								}
								p.append("X");
								return p.toString();
							}
		void addUnit(int x, int y) { body[bLen++]= new Point(x,y); }
		void extendTail(Point p) { body[bLen++]= new Point(p); }
		void removeTail() { bLen--; }
		/**
		 * Shifts units up from the tail end first so that none is overwritten before it is copied.
		 */
		void extendHead(Point p) { for (int i=bLen; i>0; i--) body[i]=body[i-1]; body[0]=new Point(p); bLen++; }
		void removeHead() { for (int i=1; i<bLen; i++) body[i-1]= body[i]; bLen--; }
		/**
		 * Copies coordinates instead of replacing the Point, so references held to an end stay
		 * valid.
		 */
		void repos(Point p1, Point p2) { p2.x=p1.x; p2.y=p1.y; }
		void drag(Point p1, Point p2) 
			{ if (isHead(p1)) 
				{ for (int i=bLen-1; i>0; i--) repos(body[i-1],body[i]);
				  // Each unit takes its neighbour's old place from the tail forward, then the head
				  // moves to p2.
				  repos(p2,body[0]); }
			  else if (isTail(p1))
				{ for (int i=0; i<bLen-1; i++) repos(body[i+1],body[i]);
				  repos(p2,body[bLen-1]); }
			}
		boolean isHead(Point p) { return body[0].equals(p); }
		boolean isTail(Point p) { return body[bLen-1].equals(p); }
		String getLabel(Point p) { if (body[0].equals(p)) return ""+wormKey[index]+":"; if (body[bLen-1].equals(p)) return ""+wormKey[index]+"T:"; return null; }
		Point getEnd(Point p) { if (body[0].equals(p)) return body[0]; if (body[bLen-1].equals(p)) return body[bLen-1]; return null; }
		Point getOtherEnd(Point p) { if (body[0].equals(p)) return body[bLen-1]; if (body[bLen-1].equals(p)) return body[0]; return null; }
		int validate(Point p1, Point p2) {
			   int dx=p2.x-p1.x; int dy=p2.y-p1.y;
					if (dx==0 && dy==-1) { return UU; } // UP
					if (dx==0 && dy==+1) { return DD; } // DOWN
					if (dy==0 && dx==-1) { return LL; } // LEFT
				    if (dy==0 && dx==+1) { return RR; } // RIGHT
					return -1; // invalid !
				}
		/**
		 * False if any unit lies in the bottom two rows.
		 */
		boolean onMainGrid() { for (int i=0; i<bLen; i++) if (body[i].y>=rows-2) return false; return true; }
		
		void drawWorm(Graphics g) 
		{ int inset, inset2, outline, lx, ly, sqs4;
		  // The selected worm is drawn with black outlines.
		  inset=sqsz/10; inset2=sqsz/10; sqs4=sqsz/4; boolean glasses=false;  outline=sqsz*4/11; 
		  int x,y;
		  lx=ly=0;
		  int sqs2=sqsz/2;
		  wColor=wormCols[index];
		  if (this== editWorm) { glasses=true; }
		  g.setColor(wColor);
		  for (int i=0; i<bLen; i++)
			{ x=body[i].x; y=body[i].y;
			  if (i>0) // link
			  { if (lx<x) myDrawOval(g,wColor,inset,sqsz*x-sqs2,sqsz*y,sqsz,sqsz,glasses);
			    if (lx>x) myDrawOval(g,wColor,inset,sqsz*x+sqs2,sqsz*y,sqsz,sqsz,glasses);
				if (ly<y) myDrawOval(g,wColor,inset,sqsz*x,sqsz*y-sqs2,sqsz,sqsz,glasses);
				if (ly>y) myDrawOval(g,wColor,inset,sqsz*x,sqsz*y+sqs2,sqsz,sqsz,glasses);			  
			}
			myDrawOval(g,wColor,inset2,sqsz*x,sqsz*y,sqsz,sqsz,glasses);
			// Eyes face away from body[1], so a worm of one unit has none.
			if (i==0 && bLen>1)
			 { int loffx=0, loffy=0,roffx=0, roffy=0;
			 // eyes..
			 int nx=body[i+1].x; int ny=body[i+1].y;
			 if (nx<x) { loffx=+sqs4; loffy=-sqs4; roffx=+sqs4; roffy=sqs4; }
			 if (nx>x) { loffx=-sqs4; roffx=-sqs4; loffy=-sqs4; roffy=sqs4; }
			 if (ny<y) { loffy=+sqs4; roffx=+sqs4; roffy=sqs4; loffx=-sqs4; }
			 if (ny>y) { loffy=-sqs4; roffx=+sqs4; loffx=roffy=-sqs4; }
			 myDrawOval(g,Color.white,outline,sqsz*x+loffx,sqsz*y+loffy,sqsz,sqsz,false);
			 myDrawOval(g,Color.white,outline,sqsz*x+roffx,sqsz*y+roffy,sqsz,sqsz,false);
			 myDrawOval(g,Color.black,outline+outline/6,sqsz*x+loffx,sqsz*y+loffy,sqsz,sqsz,false);
			 myDrawOval(g,Color.black,outline+outline/6,sqsz*x+roffx,sqsz*y+roffy,sqsz,sqsz,false);
			 }
			lx=x; ly=y;
			} // i
		} // method
		
		/**
		 * Compares cell coordinates, not object identity.
		 */
		boolean contains(Point p) { for (int i=0; i<bLen; i++) if (body[i].equals(p)) return true; return false; }
	}
  
}
