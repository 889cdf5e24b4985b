package unnamed;

/**
 * Shared constants; wallFlags holds eight entries.
 */
public interface Constants {
	
	public static final String emptyText = null;
	public static final boolean[] wallFlags = { true, true, true, true, false,
			true, false, true };
	public static final String emptyLabel = null;
}
