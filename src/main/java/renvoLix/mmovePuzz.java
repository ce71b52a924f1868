package renvoLix;

// add option to respond to mouse movement here
public interface mmovePuzz {
	/**
	 * Called with the x and y position as the mouse moves.
	 */
	public void mouseMove(int x, int y);
}
