/*
 * Plays a splash sequence. In state 1 paint draws the logo; the worker thread sleeps three
 * seconds, switches to state 2 and then repaints continuously. In state 2 an off-screen
 * double-width buffer reveals the background over the logo in alternating column passes. When the
 * reveal reaches phase 4, a key press moves to state 3, starts a thread that repaints every 20 ms,
 * and asks the viewer to open the first page. State 3 draws the background, drifting wave images
 * and a status label.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.MobiViewer;

public final class SplashCanvas extends Canvas implements Runnable {
	
	public MobiViewer viewer;
	public int state = 0;
	public Image backgroundImage = null;
	public Image waveImageA;
	public Image waveImageB;
	/**
	 * Wraps between the wave width and twice that width; waveOffsetB wraps from 0 to the width.
	 */
	public int waveOffsetA;
	public int waveOffsetB = 0;
	public boolean running = true;
	public static boolean animating;
	
	public static int canvasWidth = 0;
	public static int canvasHeight = 0;
	
	public Image barImage;
	public byte lineHeight = 0;
	public Font font;
	
	public Image buffer;
	public Graphics bufferGraphics;
	public int phase = 0;
	public int scrollY;
	public Image logo;
	public static boolean useBackground = true;
	
	public SplashCanvas(MobiViewer viewer, int state) {
		setFullScreenMode(true);
		this.viewer = viewer;
		this.state = state;
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// State 4 clears running, so run skips the timed loop.
		if (state == 4) running = false;
		
		canvasWidth = getWidth();
		TextEntryCanvas.setCanvasWidth(canvasWidth);
		
		if (lineHeight == 0) {
			lineHeight = (byte)font.getHeight();
		}
		try {
			backgroundImage = ImageLoader.loadImage(35);
			
			waveImageA = ImageLoader.loadImage(30);
			waveImageB = ImageLoader.loadImage(30);
			waveOffsetA = waveImageA.getWidth();
			
			barImage = ImageLoader.loadImage(36);
			// The bar image is drawn at every x across the width to fill the placeholder strip.
			AppContext.placeholderImage = Image.createImage(getWidth(),
					barImage.getHeight());
			Graphics g = AppContext.placeholderImage.getGraphics();
			for (int i = 0; i < getWidth(); i++) {
				g.drawImage(barImage, i, 0, Graphics.TOP | Graphics.LEFT);
			}

			logo = ImageLoader.loadImage(33);

			Thread t = new Thread(this);
			t.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The left half is shown; the right half holds the background that the column copies read
		// from.
		buffer = Image.createImage(getWidth() * 2, getHeight());
		bufferGraphics = buffer.getGraphics();
	}

	public final void run() {
		while (running) {
			try {
				// Only the first pass sleeps. After that the loop repaints without pause until
				// phase 3 clears running.
				if (state != 2) {
					Thread.sleep(3000);
				}
				state = 2;
				repaint();
				
			} catch (InterruptedException e) {
			}
		}

		while (animating) {
			try {
				Thread.sleep(20);
				repaint();
			} catch (InterruptedException e) {
			}
		}

		return;
	}
	
	public final void paint(Graphics g) {
		switch (state) {
		case 1:			
			canvasHeight = getHeight();
			g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
			
		case 2:
			switch (phase) {
			// The logo goes on the left and the background on the right; scrollY starts one screen
			// height above.
			case 0:
				bufferGraphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(backgroundImage, getWidth(), 0, Graphics.TOP | Graphics.LEFT);
				scrollY = -getHeight();
				logo = null;
				phase = 1;
				break;
				
			case 1:
				// Even columns are copied to row scrollY, which rises by 4 each pass, so a height
				// of 320 takes 80 passes to reach 0.
				for (int i = 0; i < getWidth(); i+=2) {
					bufferGraphics.copyArea(getWidth() + i, 0, 1, getHeight(), i, scrollY, Graphics.TOP | Graphics.LEFT);
				}
				scrollY += 4;
				phase = 2;
				break;
				
			case 2:
				// Odd columns are copied to -scrollY, which moves the other way; once scrollY
				// reaches 0 the next phase starts.
				for (int i = 1; i < getWidth(); i+=2) {
					bufferGraphics.copyArea(getWidth() + i, 0, 1, getHeight(), i, - scrollY, Graphics.TOP | Graphics.LEFT);
				}
				phase = 1;
				if (scrollY >= 0) phase = 3;
				break;
				
			case 3:
				// The full background is drawn, and clearing running ends the timed loop.
				bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				running = false;
				phase = 4;
				break;
				
			case 4:
				break;
			}
			
			g.drawImage(buffer, 0, 0, 0);
			return;
			
		case 3:
			buffer = null;
			canvasHeight = getHeight();
			
			// The bgr, bgg and bgb locale strings must parse as integers, or parseInt throws.
			g.setColor(Integer.parseInt(LocaleStrings.get("bgr")),
						Integer.parseInt(LocaleStrings.get("bgg")),
						Integer.parseInt(LocaleStrings.get("bgb")));
			
			if (useBackground) {
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else if (backgroundImage != null) {
				backgroundImage = null;
				AppContext.gcAndPause();
			}
			
			animating = true;
			drawWaves (g);
			return;
		}
	}
	
	private void drawWaves(Graphics g) {
		g.setColor(0xFFFFFF);
		
		g.drawImage(waveImageA, waveOffsetA, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(waveImageB, waveOffsetB, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		
		waveOffsetA ++;
		waveOffsetB ++;
		
		if (waveOffsetA > waveImageA.getWidth() * 2) {
			waveOffsetA = waveImageA.getWidth();
		}
		
		// Wave B wraps using wave A's width.
		if (waveOffsetB > waveImageA.getWidth()) {
			waveOffsetB = 0;
		}
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		String msg = null;

		// Index 1 shows the sending label; any other index shows loading.
		switch (AppContext.currentIndex) {
		case 1:
			msg = "S E N D I N G";
			break;

		default:
			msg = "L O A D I N G";
			break;
		}
		
		g.drawString(msg, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	public final void keyPressed(int keyCode) {
		if (state == 2) {
			// Keys are ignored until the reveal has finished.
			if (phase != 4) return;
			
			state = 3;
			animating = true;
			Thread t = new Thread(this);
			t.start();
			viewer.openFirstPage();
			this.repaint();
			return;
		}
	}
	
}
