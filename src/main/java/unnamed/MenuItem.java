package unnamed;

/**
 * This is normally used for menu item holding.
 */
public final class MenuItem {
    public int value;	
    public String label;	
    public boolean enabled;
    private final BoulderDashCanvas canvas;	

    /**
     * Create a menu item with value, label, enabled = true
     */
    public MenuItem(BoulderDashCanvas parentCanvas, int theValue, String theLabel) {
        this.canvas = parentCanvas;
        this.value = theValue;
        this.label = theLabel;
        this.enabled = true;
    }

    /**
     * Create a menu item with value, label, enabled
     */
    public MenuItem(BoulderDashCanvas parentCanvas, int theValue, String theLabel, boolean theEnabled) {
        this.canvas = parentCanvas;
        this.value = theValue;
        this.label = theLabel;
        this.enabled = theEnabled;
    }
}
