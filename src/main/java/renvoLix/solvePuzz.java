/*
 * Solve capability: init passes soln parameters to setSoln, and Solve shows getSolnInfo's panel.
 */
package renvoLix;

import java.awt.Panel;

public interface solvePuzz {

public Panel getSolnInfo();

public int   solnCount();

public void  setSoln (String strSoln);
		
}
