package unnamed;

/**
 * Screens driven by the MIDlet: start2 begins the screen's work, stop asks it to end.
 */
public interface Activity {
	void start2();
	void stop();
}
