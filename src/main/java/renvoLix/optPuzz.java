package renvoLix;

// add option to respond to option changes
public interface optPuzz {
	public String[] listOpts();
	/**
	 * Pairs with listOpts, whose entries are the offered choice strings.
	 */
	public void selectOpt(String selection);
}
