package renvoLix;

// add option to respond to puzzle generation requests
public interface generatePuzz {
	/**
	 * Called when a new puzzle is requested; takes no arguments.
	 */
	public void generate();
}
