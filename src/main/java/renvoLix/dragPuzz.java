package renvoLix;

// add option to respond to dragging here
public interface dragPuzz {
	/**
	 * Called with the x and y position during a drag.
	 */
	public void mouseDrag(int x, int y);
}
