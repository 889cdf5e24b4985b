package unnamed;

/**
 * Screens driven by the MIDlet: start begins the screen's work, stop asks it to end.
 */
public interface Activity {
	void start();
	void stop();
}
