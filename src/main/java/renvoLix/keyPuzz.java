package renvoLix;

// add option to respond to keypresses here
public interface keyPuzz {
	/**
	 * Receives one typed character and returns a boolean to the caller.
	 */
	public boolean keyPress(char key);
}
