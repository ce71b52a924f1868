package renvoLix;

// add option to respond to marks here
public interface markPuzz {
	/**
	 * Both return a boolean result to the caller.
	 */
	public boolean setMark();
	public boolean restoreMark();
}
