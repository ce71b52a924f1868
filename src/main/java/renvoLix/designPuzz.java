package renvoLix;

// add option to respond to design and play mode here
public interface designPuzz {
	/**
	 * One entry point per mode; implementers respond to each.
	 */
	public void designMode();
	public void playMode();
}
