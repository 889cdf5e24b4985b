/*
 * Full-screen splash canvas shown first by the MIDlet. init makes it current and paints a loading
 * text. start then runs a thread that waits for paint to supply Gfx.graphics and reveals a splash
 * image in two bands, each after a two-second pause that a key press ends once the key is
 * released. It then draws a credits page and calls notifyAll on BoulderDashMIDlet.lock so the
 * MIDlet moves on. The thread and paint share revealHeight, imageY and the flags.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.norvalix.boulderdash.BoulderDashMIDlet;

public final class SplashCanvas extends FullCanvas implements Runnable,
		Activity {
	private volatile boolean running;
	private MIDlet midlet;
	private Display display;

	private Image splashImage;
	private int splashWidth;

	private int revealHeight;
	private int imageY;
	private boolean keyHeld;

	private boolean loading;
	private boolean showingCredits;
	private boolean suppressBackground;
	private Texts texts;

	public SplashCanvas() {
		super();
		keyHeld = false;
		splashImage = null;
		loading = true;
		showingCredits = false;
		suppressBackground = false;
		texts = null;
	}

	public void init(MIDlet m) {
		midlet = m;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		texts = Texts.getInstance();
		refresh();		
		loading = false;
	}

	public void start() {
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void run() {

		// Gfx.graphics is set by paint, so repaints are forced until one has run.
		while (null == Gfx.graphics) {
			refresh();
			Thread.yield();
		}
		running = true;

		try {
			splashImage = Image.createImage("/images/ic_fss.png");
			splashWidth = splashImage.getWidth();

			revealHeight = 0;
			imageY = 60;

			waitMillis(2000);
			waitWhileKeyHeld();
			advance(62);

			waitMillis(2000);
			waitWhileKeyHeld();
			advance(splashImage.getHeight() - imageY);

			waitMillis(2000);
			waitWhileKeyHeld();
			showCredits();
		} catch (Exception e) {
			e.printStackTrace();
		}

		splashImage = null;

		synchronized (BoulderDashMIDlet.lock) {
			BoulderDashMIDlet.lock.notifyAll();
		}
	}

	/**
	 * Shows a band revealHeight tall, centred on y 64 and starting at image row imageY, then moves
	 * imageY past it. First call: imageY is 60 and the band starts at y 33, 62 rows tall. The
	 * image is drawn at 33 - 60 = -27, so rows 60 to 121 show, and imageY becomes 122.
	 */
	private void advance(int value) {
		revealHeight = value;
		refresh();
		imageY += revealHeight;
	}

	private void waitMillis(long ms) {
		final long TIMESLOT = 100;
		// Sleeps in 100 ms slots, so 2000 becomes 20 sleeps. It returns early as soon as a key is
		// held.
		while (ms > 0 && !keyHeld) {
			try {
				ms -= TIMESLOT;
				Thread.sleep(TIMESLOT);
			} catch (InterruptedException e) {
			}
		}
	}

	private void waitWhileKeyHeld() {
		while (keyHeld) {
			Thread.yield();
		}
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		Gfx.setGraphics(g);
		// While the credits are up, paint skips both the white clear and the splash image, leaving
		// the page that showCredits drew.
		if (!showingCredits && !suppressBackground) {
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, 128, 129);
			g.fillRect(0, 0, 128, 129);
		}
		if (loading) {
			g.setColor(0x000000);
			if (null != texts) {
				g.drawString(texts.getString(20), 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (!showingCredits) {
			if (null != splashImage) {
				g.setClip(0, 64 - (revealHeight / 2), 128, revealHeight);
				g.drawImage(splashImage, 64, 64 - (revealHeight / 2) - imageY,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		Gfx.setBacklight();
	}

	public void keyPressed(int key) {
		keyHeld = true;
	}

	public void keyReleased(int key) {
		keyHeld = false;
	}

	private void showCredits() {
		showingCredits = true;
		Graphics g;
		Image img;
		try {
			final String[] rows = { texts.getString(134),
					texts.getString(135),
					texts.getString(136),
					texts.getString(137),
					texts.getString(138),
					texts.getString(139),
					texts.getString(140),
					texts.getString(141),
					texts.getString(142),
					texts.getString(143),
					texts.getString(144),
					texts.getString(145),
					texts.getString(146) };
			final int rowCount = rows.length;
			// 13 rows of 7 pixels give a 128 by 91 image. A null row is not drawn but still takes
			// its 7-pixel slot.
			img = Image.createImage(128, 7 * rowCount);
			g = img.getGraphics();
			g.setColor(0x000000);
			g.setClip(0, 0, img.getWidth(), img.getHeight());
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			int y = 0;
			for (int i = 0; i < rowCount; i++) {
				String s = rows[i];
				if (null != s) {
					Gfx.drawTextRows(g, s, 0, true, y);
				}
				y += 7;
			}
			Gfx.setColor(0x000000);
			Gfx.setClip(0, 0, 128, 128);
			Gfx.fillRect(0, 0, 128, 128);
			Gfx.setClip(0, 0, 128, 128 - 1);
			// Drawn through Gfx.graphics, the Graphics last passed to paint, centred on the 128 by
			// 128 screen with the bottom row clipped off.
			Gfx.drawImage(img, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
			refresh();
			// Records a time five seconds ahead in BoulderDashMIDlet.splashUntil.
			BoulderDashMIDlet.splashUntil = 5000 + System.currentTimeMillis();
		} catch (Exception e) {
		}
		img = null;
		g = null;
		keyHeld = false;
		showingCredits = false;
	}
}
