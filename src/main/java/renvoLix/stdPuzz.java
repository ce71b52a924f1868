/*
 * Contract a puzzle canvas meets so a host can read its text and size, reset it, pass it input and
 * ask if it is solved.
 */
package renvoLix;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Panel;

public interface stdPuzz {
	String puzzType();
	String puzzAbout();
	String puzzConcept();
	String puzzCopyRight();
	
	boolean wantNEWS();
	boolean animated();
	Dimension prefSize();
	boolean resizeOK();
	void reinit();
	void restart();
	String title();
	void abort();
	Canvas getCanvas();
	boolean setSeq(String s);
	Panel getRules();
	String getSeq();
	void navigate(int dir);
	void mouseClick(boolean up, int x, int y);
	/**
	 * Four distinct values 0 to 3, named for compass points.
	 */
	public static final int NN = 0;
	public static final int EE = 1;
	public static final int SS = 2;
	public static final int WW = 3;
	public void returnFocus();
	boolean checkForWin();
}
