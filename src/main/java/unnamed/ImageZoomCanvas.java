/*
 * Shows one image full screen, lets the user zoom it in quarter steps and pan it with the arrow
 * keys, then hands control back to the page that opened it. The constructor snapshots the page's
 * command labels and ids and sizes the viewport. It may also start an intro animation thread.
 * paint draws the animation frames until frameIndex reaches 10, then draws the image, the arrow
 * hints and a replacement command set. keyPressed zooms in, resets the zoom or goes back, and
 * then, unless a branch returned early, passes the key's game action to handleScroll like
 * keyRepeated does. zoomLevel is static, so it is shared by all instances and reset by each
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageZoomCanvas extends TextEntryCanvas implements Runnable
{
	/**
	 * Width the image may occupy; imageScrollX ranges from scrollMaxX minus currentWidth up to 0.
	 * It is the full view width when the image fits vertically, otherwise the width minus the
	 * vertical arrow column and one more pixel.
	 */
	private int scrollMaxX;
	private int viewWidth;
	/**
	 * Height the image may occupy, bounding scrollY from scrollMaxY minus currentHeight up to 0.
	 * It shrinks by the left arrow's height plus one when the image is wider than the view,
	 * leaving a row for the horizontal arrows.
	 */
	private int scrollMaxY;
	private int viewHeight;
	private int imageWidth;
	private int imageHeight;
	private int imageScrollX;
	private int scrollY;
	/**
	 * Accumulated pan offsets, advanced by computeStepX or computeStepY on each scroll step. They
	 * are reset to 0 at the start edge and snapped to a fixed value at the far edge.
	 */
	private int panOffsetY = 0;
	private int panOffsetX = 0;
	/**
	 * Scroll steps taken from the start edge; computeStepSize checks which power of two divides
	 * this count to decide which steps get extra remainder pixels.
	 */
	private int stepIndexX = 0;
	private int stepIndexY = 0;
	private Image sourceImage;
	private Image scrollLeftImage;
	private Image scrollRightImage;
	private Image scrollUpImage;
	private Image scrollDownImage;
	private MobiBasePage mobiPage = null;
	/**
	 * Taken in the constructor so restoreMenu can put the page's commands back after paint has
	 * replaced them.
	 */
	private String[] savedTitles;
	private String[] savedCommandIds;
	private PageScreen returnScreen;
	/**
	 * 1 makes the next paint replace the page's commands and redraw the item strip and soft keys;
	 * paint clears it to 0, and zooming or scrolling sets it again.
	 */
	private short rebuildCommands = 1;
	private Image currentImage;
	private int currentWidth;
	private int currentHeight;
	/**
	 * Next zoom step: a zoom-in adds zoomLevel quarters of the original size and then increments
	 * it, and cancel resets it to 1.
	 */
	public static int zoomLevel = 1;

	public ImageZoomCanvas(Image image, MobiBasePage page, PageScreen backScreen)
	{

		this.rebuildCommands = 1;
		ImageZoomCanvas.zoomLevel = 1;
		this.returnScreen = backScreen;
		this.stepIndexX = 0;
		this.stepIndexY = 0;
		this.mobiPage = page;

		this.savedTitles = new String[this.mobiPage.commandLabels.size()];
		this.mobiPage.commandLabels.copyInto(this.savedTitles);

		this.savedCommandIds = new String[this.mobiPage.commandIds.size()];
		this.mobiPage.commandIds.copyInto(this.savedCommandIds);

		this.setFullScreenMode(true);

		this.viewWidth = this.getWidth();
		// The bottom strip is as tall as the current genre icon, and the image area is the canvas
		// height minus that strip.
		this.itemStripHeight = (byte)AppContext.genreIcons[AppContext.modeList].getHeight();
		this.viewHeight = SplashCanvas.canvasHeight - this.itemStripHeight;
		this.sourceImage = image;
		TextEntryCanvas.actionPending = false;
		TextEntryCanvas.transitioning = false;
		TextEntryCanvas.scrolling = false;

		try
		{
			this.scrollLeftImage = ImageLoader.loadImage(17);
			this.scrollRightImage = ImageLoader.loadImage(31);
			this.scrollUpImage = ImageLoader.loadImage(38);
			this.scrollDownImage = ImageLoader.loadImage(9);
		}
		catch (Exception e)
		{
			// If any arrow image fails to load the image is dropped, so paint shows the
			// missing-image message and never needs the arrows.
			this.sourceImage = null;
		}

		if (this.sourceImage != null)
		{
			// A horizontal overflow needs a row of arrows at the bottom, so it lowers the height
			// limit; a vertical overflow likewise lowers the width limit. A 300 pixel wide image
			// on a 240 pixel view with a 10 pixel arrow gives scrollMaxY of viewHeight minus 11.
			if (this.sourceImage.getWidth() <= this.viewWidth)
			{
				this.scrollMaxY = this.viewHeight;
			}
			else
			{
				this.scrollMaxY =
					this.viewHeight - this.scrollLeftImage.getHeight() - 1;
			}

			if (this.sourceImage.getHeight() <= this.viewHeight)
			{
				this.scrollMaxX = this.viewWidth;
			}
			else
			{
				this.scrollMaxX =
					this.viewWidth - this.scrollUpImage.getWidth() - 1;
			}

			this.imageWidth = this.sourceImage.getWidth();
			this.imageHeight = this.sourceImage.getHeight();

			this.currentImage = this.sourceImage;
			this.currentWidth = this.currentImage.getWidth();
			this.currentHeight = this.currentImage.getHeight();
		}

		this.imageScrollX = 0;
		this.scrollY = 0;
		this.actionCode = 0;
		this.hasOptions = true;

		// The intro animation runs only on screens that are not small, and only with an image.
		if (!TextEntryCanvas.smallScreen && this.sourceImage != null)
		{
			this.frameIndex = 0;
			this.loadZoomImages();
			new Thread(this).start();
		}

	}

	public final void paint(final Graphics g)
	{
		// actionCode 1 gives the whole screen to the action animation that the second loop of run
		// keeps repainting.
		if (this.actionCode == 1)
		{
			this.drawAnimationFrame(g);
			return;
		}

		if (TextEntryCanvas.actionPending)
		{
			return;
		}

		// Intro frames are drawn while frameIndex is 0 to 9. Once it reaches 10 the frames array
		// is released and a collection is requested, and the normal view is drawn in the same
		// pass.
		if (this.frameIndex != -1 && this.frameIndex < 10)
		{
			this.drawFrame(g);
			if (this.frameIndex != 10)
			{
				return;
			}

			this.frames = null;

			AppContext.gcAndPause();
		}

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.getWidth(),
			SplashCanvas.canvasHeight);

		this.drawCurrentImage(g);
		if (this.currentImage != null)
		{
			this.drawScrollBars(g);
		}

		// The page's commands become a zoom label and the back label, with id 5, which
		// handleCommand treats as going back; restoreMenu undoes this.
		if (this.rebuildCommands == 1)
		{
			this.rebuildCommands = 0;
			this.mobiPage.commandLabels.removeAllElements();
			this.mobiPage.commandIds.removeAllElements();

			this.mobiPage.commandLabels
				.addElement(LocaleStrings.get("zoom"));

			this.mobiPage.commandLabels.addElement(MobiBasePage.backLabel);

			this.mobiPage.commandIds
				.addElement(Integer.toString(5));

			this.drawItemStrip(g, 3, this.mobiPage);
			this.drawSoftKeys(g, 0, this.mobiPage);
		}
	}

	public final void run()
	{
		// Drives the intro animation with a repaint every 200 ms and stops once frameIndex reaches
		// 10.
		while (this.frameIndex < 10)
		{
			this.repaintNow();
			try
			{
				Thread.sleep(200);
			}
			catch (final InterruptedException e)
			{
				e.printStackTrace();
			}

			if (this.frameIndex == 10)
			{
				return;
			}
		}

		// Repaints every 20 ms while an action is pending with actionCode 1.
		while (TextEntryCanvas.actionPending && this.actionCode == 1)
		{
			this.repaintNow();
			try
			{
				Thread.sleep(20);
			}
			catch (final InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void keyRepeated(final int keyCode)
	{
		// Held keys scroll only on devices that report repeat events, one 4 pixel step per repeat.
		if (this.hasRepeatEvents())
		{
			this.handleScroll(this.getGameAction(keyCode));
		}
	}

	public final void keyPressed(final int keyCode)
	{
		if (TextEntryCanvas.actionPending)
		{
			return;
		}

		switch (keyCode)
		{
			case -7:
			case -5:
				// While a new record is loading, a select key hands command 1 to the page with the
				// action animation running; otherwise it zooms in.
				if (RecordController.loadingNewRecord)
				{
					this.markActionPending(0);
					new Thread(this).start();
					this.mobiPage.handleCommand(1);
					return;
				}
				else
				{
					try
					{
						AppContext.gcAndPause();
						// Each zoom scales the original sourceImage, not the last zoomed image,
						// adding zoomLevel quarters of its size. A 100 by 80 image becomes 125 by
						// 100 at level 1 and 150 by 120 at level 2.
						this.currentImage = this
							.scaleImage(
								this.sourceImage,
								this.sourceImage.getWidth()
									+ (ImageZoomCanvas.zoomLevel * this.imageWidth / 4),
								this.sourceImage.getHeight()
									+ (ImageZoomCanvas.zoomLevel * this.imageHeight / 4));
						this.updateImageMetrics();
						ImageZoomCanvas.zoomLevel++;
						TextEntryCanvas.cancelVisible = true;
						this.rebuildCommands = 1;
					}
					catch (Throwable e)
					{
						// Any failure, including running out of memory while scaling, keeps the
						// previous image and zoom level and only clears hasBack.
						TextEntryCanvas.hasBack = false;
						this.rebuildCommands = 1;
					}

					this.repaint();
				}

				break;

			case -6:
				// With a zoom showing, this key returns to the unzoomed image and resets both
				// scroll positions, pan offsets and step counts.
				if (TextEntryCanvas.cancelVisible)
				{
					ImageZoomCanvas.zoomLevel = 0;
					TextEntryCanvas.hasBack = true;

					if (ImageZoomCanvas.zoomLevel == 0)
					{
						ImageZoomCanvas.zoomLevel = 1;
						TextEntryCanvas.cancelVisible = false;
						this.currentImage = this.sourceImage;
						this.updateImageMetrics();
						this.imageScrollX = this.scrollY = this.panOffsetX = this.panOffsetY = 0;
						this.stepIndexX = this.stepIndexY = 0;
						this.rebuildCommands = 1;
						this.repaint();
						return;
					}

					try
					{
						this.currentImage = this
							.scaleImage(
								this.sourceImage,
								this.sourceImage.getWidth()
									+ (ImageZoomCanvas.zoomLevel * this.imageWidth / 4),
								this.sourceImage.getHeight()
									+ (ImageZoomCanvas.zoomLevel * this.imageHeight / 4));

						this.rebuildCommands = 1;
						this.repaint();
						return;
					}
					catch (Throwable e)
					{
						this.rebuildCommands = 1;

						return;
					}
				}

				// Without a zoom the key leaves. It returns to the screen that opened the viewer
				// with its commands restored, or, with no such screen, goes back through the
				// page's command 5.
				if (this.returnScreen != null)
				{
					this.restoreMenu();
					this.mobiPage.viewer.display.setCurrent(this.returnScreen);
					this.returnScreen.refresh();
				}
				else
				{
					this.markActionPending(0);
					new Thread(this).start();
					this.mobiPage.busy = false;
					this.mobiPage.handleCommand(5);
				}
				break;
		}

		this.handleScroll(this.getGameAction(keyCode));
	}

	private void handleScroll(final int gameAction)
	{
		boolean needPaint = false;
		switch (gameAction)
		{
			case Canvas.LEFT:
				// Left and up move the image toward offset 0 by 4 pixels, clamped at 0, where the
				// pan offset is reset.
				if (this.imageScrollX < 0)
				{
					this.imageScrollX += 4;
					if (this.imageScrollX > 0)
					{
						this.imageScrollX = 0;
					}

					this.stepIndexX--;
					this.panOffsetX -= this.computeStepX();
					if (this.imageScrollX == 0)
					{
						this.panOffsetX = 0;
					}

					needPaint = true;
				}

				break;

			case Canvas.RIGHT:
				// The right limit is scrollMaxX minus currentWidth: with scrollMaxX 229 and a 309
				// pixel image it is -80, reached after 20 presses.
				if (this.imageScrollX > this.scrollMaxX - this.currentWidth)
				{
					this.imageScrollX -= 4;
					if (this.imageScrollX < this.scrollMaxX - this.currentWidth)
					{
						this.imageScrollX = this.scrollMaxX - this.currentWidth;
					}

					this.stepIndexX++;
					this.panOffsetX += this.computeStepX();
					if (this.imageScrollX == this.scrollMaxX - this.currentWidth)
					{
						// At the far edge the pan offset is snapped to an end value computed from
						// the view and arrow widths, dropping any drift from the per-step
						// increments.
						this.panOffsetX =
							this.viewWidth
						- (this.scrollLeftImage.getWidth() * 4)
							- ((this.viewWidth - this.scrollRightImage.getWidth() * 4) / 2);
					}

					needPaint = true;
				}

				break;

			case Canvas.UP:
				if (this.scrollY < 0)
				{
					this.scrollY += 4;
					if (this.scrollY > 0)
					{
						this.scrollY = 0;
					}

					this.stepIndexY--;
					this.panOffsetY -= this.computeStepY();
					if (this.scrollY == 0)
					{
						this.panOffsetY = 0;
					}

					needPaint = true;
				}

				break;

			case Canvas.DOWN:
				if (this.scrollY > this.scrollMaxY - this.currentHeight)
				{
					this.scrollY -= 4;
					if (this.scrollY < this.scrollMaxY - this.currentHeight)
					{
						this.scrollY = this.scrollMaxY - this.currentHeight;
					}

					this.stepIndexY++;
					this.panOffsetY += this.computeStepY();
					if (this.scrollY == this.scrollMaxY - this.currentHeight)
					{
						this.panOffsetY =
							this.viewHeight
							- (this.scrollDownImage.getHeight() * 4)
							- ((this.viewHeight - this.scrollDownImage.getHeight() * 4) / 2);
					}

					needPaint = true;
				}

				break;
		}

		// Only a real move rebuilds the commands and repaints.
		if (needPaint)
		{
			this.rebuildCommands = 1;
			this.repaint();
		}


	}

	/**
	 * Spreads a fixed travel length over the number of 4 pixel presses needed to scroll the image,
	 * which is ceil((currentHeight - scrollMaxY) / 4). A 300 pixel image with scrollMaxY 200 needs
	 * 25 steps, and 302 needs 26. Each step gets total / steps, and a remainder above 3 is partly
	 * handed out by computeStepSize on selected steps.
	 */
	private int computeStepY()
	{
		int steps = (this.currentHeight - this.scrollMaxY) / 4;
		int total =
			this.viewHeight - (this.scrollUpImage.getHeight() * 5)
				- ((this.viewHeight - this.scrollDownImage.getHeight() * 4) / 2);

		if ((this.currentHeight - this.scrollMaxY) % 4 > 0)
		{
			steps++;
		}

		int result = total / steps;

		if (total % steps > 3)
		{
			result += ImageZoomCanvas.computeStepSize(steps, total, this.stepIndexY);
		}

		return result;
	}

	/**
	 * Same as computeStepY along the width, using the left arrow for both arrow terms.
	 */
	private int computeStepX()
	{
		int steps = (this.currentWidth - this.scrollMaxX) / 4;
		int total =
			this.viewWidth - (this.scrollLeftImage.getWidth() * 5)
				- ((this.viewWidth - this.scrollLeftImage.getWidth() * 4) / 2);

		if ((this.currentWidth - this.scrollMaxX) % 4 > 0)
		{
			steps++;
		}

		int result = total / steps;

		if (total % steps > 3)
		{
			result += ImageZoomCanvas.computeStepSize(steps, total, this.stepIndexX);
		}

		return result;
	}

	/**
	 * Returns the extra pixels for one step so the remainder is spread over the steps. At each of
	 * up to four levels it takes the remainder against the current step count and divides it by
	 * half that count. The quotient is added only on every 2nd, 4th, 8th or 16th stepIndex, and
	 * the loop stops once the remainder is 1 or less. For 10 steps and a total of 47 the base is
	 * 4: step 4 gets 6, step 2 gets 5 and step 1 gets 4.
	 */
	private static int computeStepSize(int steps, int total, int stepIndex)
	{
		int result = 0;
		int prevSteps = steps;
		int step = total;
		for (int i = 0; i <= 3; i++)
		{
			int subtotal = step % prevSteps;
			if (subtotal <= 1)
			{
				break;
			}

			int subresult = subtotal / (prevSteps / 2);
			if (subresult >= 1)
			{
				if (i == 0 && stepIndex % 2 == 0)
				{
					result += subresult;
				}

				if (i == 1 && stepIndex % 4 == 0)
				{
					result += subresult;
				}

				if (i == 2 && stepIndex % 8 == 0)
				{
					result += subresult;
				}

				if (i == 3 && stepIndex % 16 == 0)
				{
					result += subresult;
				}
			}

			step = step % (prevSteps / 2);
			prevSteps = prevSteps / 2;
		}

		return result;
	}

	/**
	 * Refills the page's command lists from the constructor's snapshot, pairing each label with
	 * the id at the same index.
	 */
	private void restoreMenu()
	{
		this.mobiPage.commandLabels.removeAllElements();
		this.mobiPage.commandIds.removeAllElements();

		for (int i = 0; i < this.savedTitles.length; i++)
		{
			this.mobiPage.commandLabels.addElement(this.savedTitles[i]);
			this.mobiPage.commandIds.addElement(this.savedCommandIds[i]);
		}

	}

	/**
	 * Applies the constructor's limit rules to currentImage and caches its size; it must run after
	 * each change of currentImage, or the scroll clamps use stale sizes.
	 */
	private void updateImageMetrics()
	{
		if (this.currentImage != null)
		{
			if (this.currentImage.getWidth() <= this.viewWidth)
			{
				this.scrollMaxY = this.viewHeight;
			}
			else
			{
				this.scrollMaxY =
					this.viewHeight - this.scrollLeftImage.getHeight() - 1;
			}

			if (this.currentImage.getHeight() <= this.viewHeight)
			{
				this.scrollMaxX = this.viewWidth;
			}
			else
			{
				this.scrollMaxX = this.viewWidth - this.scrollUpImage.getWidth() - 1;
			}

			this.currentWidth = this.currentImage.getWidth();
			this.currentHeight = this.currentImage.getHeight();
		}
	}

	/**
	 * Fills the ten intro frames: frames 0 to 8 come from shrinkImage with arguments 10 down to 2.
	 * The last is scaled to eight tenths of the source, so 200 by 100 becomes 160 by 80.
	 */
	private void loadZoomImages()
	{
		this.frames = new Image[10];

		for (int i = 0; i < 10; i++)
		{
			if (i == 9)
			{
				this.frames[i] = this.scaleImage(this.sourceImage,
					(i - 1) * this.sourceImage.getWidth() / 10,
					(i - 1) * this.sourceImage.getHeight() / 10);
				return;
			}

			this.frames[i] = TextEntryCanvas.shrinkImage(this.sourceImage, 10 - i);
		}
	}

	private void drawCurrentImage(final Graphics g)
	{
		if (this.currentImage != null)
		{
			// Each axis that overflows is drawn at its scroll offset and each axis that fits is
			// centred; the height test uses canvasHeight minus headerHeight.
			if (this.currentImage.getWidth() > this.getWidth()
			&& this.currentImage.getHeight() > (SplashCanvas.canvasHeight - this.headerHeight))
			{
				g.drawImage(this.currentImage, this.imageScrollX, this.scrollY,
					Graphics.LEFT | Graphics.TOP);
			}
			else if (this.currentImage.getWidth() > this.getWidth())
			{
				g.drawImage(this.currentImage, this.imageScrollX,
					(SplashCanvas.canvasHeight - this.headerHeight) / 2,
					Graphics.LEFT | Graphics.VCENTER);
			}
			else if (this.currentImage.getHeight() > (SplashCanvas.canvasHeight - this.headerHeight))
			{
				g.drawImage(this.currentImage, this.getWidth() / 2, this.scrollY,
					Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				g.drawImage(this.currentImage, this.getWidth() / 2,
					(SplashCanvas.canvasHeight - this.headerHeight) / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			}

		}
		else
		{
			// With no image, a localized missing-image message is centred in red.
			g.setColor(200, 0, 0);
			final String imageMissing =
				LocaleStrings.get("missing_image");

			g.drawString(imageMissing, this.getWidth() / 2
			- (g.getFont().stringWidth(imageMissing) / 2),
				SplashCanvas.canvasHeight / 2, 0);
		}
	}

	private void drawScrollBars(final Graphics g)
	{
		// A horizontal overflow clears a white row just above the item strip. The left arrow is
		// shown unless the image is at offset 0, and the right arrow unless it is at the right
		// limit.
		if (this.currentImage.getWidth() > this.scrollMaxX)
		{
			g.setColor(16777215);
			g.fillRect(0, (SplashCanvas.canvasHeight - (this.scrollLeftImage.getHeight() + this.itemStripHeight)),
				this.getWidth(), this.scrollLeftImage.getHeight());

			if (this.imageScrollX != 0)
			{
				g.drawImage(this.scrollLeftImage, 0,
					this.viewHeight - this.scrollLeftImage.getHeight(),
					Graphics.LEFT | Graphics.TOP);
			}

			if (this.imageScrollX != this.scrollMaxX - this.currentWidth)
			{
				g.drawImage(this.scrollRightImage, this.viewWidth
				- (this.scrollRightImage.getWidth() * 3) + 3,
					this.viewHeight - this.scrollRightImage.getHeight(),
					Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(255, 202, 138);
		}

		// A vertical overflow clears a white column at the right edge, as wide as the left arrow
		// is tall; the up and down arrows are hidden at the top and bottom limits.
		if (this.currentImage.getHeight() > this.scrollMaxY)
		{
			g.setColor(16777215);
			g.fillRect(this.getWidth() - this.scrollLeftImage.getHeight(), 0,
				this.scrollLeftImage.getHeight(), SplashCanvas.canvasHeight);
			if (this.scrollY != 0)
			{
				g.drawImage(this.scrollUpImage, this.viewWidth
				- this.scrollUpImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
			}

			if (this.scrollY != this.scrollMaxY - this.currentHeight)
			{
				g.drawImage(this.scrollDownImage, this.viewWidth
				- this.scrollDownImage.getWidth(), this.viewHeight
				- (this.scrollDownImage.getHeight() * 3) + 3,
					Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(255, 202, 138);
		}
	}

}
