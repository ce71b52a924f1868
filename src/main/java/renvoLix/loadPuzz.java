package renvoLix;

// add option to respond to full load requests
public interface loadPuzz {
	/**
	 * Takes no arguments and returns nothing.
	 */
	public void fullLoad();
}
