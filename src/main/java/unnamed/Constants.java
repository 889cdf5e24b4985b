package unnamed;

/**
 * Shared constants; blinkPattern holds eight entries, one a frame, false where a selected label
 * blinks off.
 */
public interface Constants {
	
	public static final String emptyText = null;
	public static final boolean[] blinkPattern = { true, true, true, true, false,
			true, false, true };
	public static final String extraHelpLabel = null;
}
