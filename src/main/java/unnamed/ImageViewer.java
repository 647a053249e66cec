package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	Displays an image on the screen and lets the user
	scroll around it with the game action keys.
*/
public final class ImageViewer extends BaseCanvas
{

	/** Image coordinate that should not pass left edge of screen. */
	private int maxX;

	/** Width of visible screen. */
	private int viewWidth;

	/** Image coordinate that should not pass upper edge of screen. */
	private int maxY;

	/** Height of visible screen, minus menu area. */
	private int viewHeight;

	/** Width of image. */
	private int imageWidth;

	/** Height of image. */
	private int imageHeight;

	/** Current x offset of image. */
	private int offsetX;

	/** Current y offset of image. */
	private int offsetY;

	/** Current y offset of scroll bar slider. */
	private int dragY = 0;

	/** Current x offset of scroll bar slider. */
	private int dragX = 0;

	/** Current number of horizontal scrolling moves. */
	private int panStepsX = 0;

	/** Current number of vertical scrolling moves. */
	private int panStepsY = 0;

	/** Image being displayed. */
	private Image image;

	/** Scroll bar indicator images. */
	private Image leftArrow, rightArrow, upArrow, downArrow;

	/** Screen on which this screen was called. */
	private BaseScreen owner = null;

	/** Temporary storage for commands to restore when exiting screen. */
	private String[] savedCommands;

	/** Values for commands codes. */
	private String[] savedValues;

	/** Screen to return to on exit, if any. */
	private ListCanvas fallbackScreen;

	/** Set to 1 if the menu needs redrawing. */
	private short needsRedraw = 1;

	/**
		Constructor.

		@param image image to show.
		@param newOwner screen that called this screen.
		@param newFallbackScreen screen to return to on exit, or null.
	*/
	public ImageViewer( final Image image,
						final BaseScreen newOwner,
						final ListCanvas newFallbackScreen )
	{
		needsRedraw = 1;

		fallbackScreen = newFallbackScreen;
		panStepsX = 0;
		panStepsY = 0;

		owner = newOwner;

		// Save current set of commands on screen.
		savedCommands = new String[owner.menuLabels.size()];
		// Copies the owner's menu because paint replaces it; restoreCommands puts these copies
		// back.
		owner.menuLabels.copyInto( savedCommands );
		savedValues = new String[owner.menuCodes.size()];
		owner.menuCodes.copyInto( savedValues );

		super.setFullScreenMode( true );

		viewWidth  = getWidth();
		// viewHeight excludes the menu strip at the bottom.
		viewHeight = getHeight() - super.menuHeight;

		this.image = image;
		busy = false;

		// Load graphics used to position image.
		try
		{
			// If any arrow image fails to load, the image is dropped and the missing-image message
			// is shown. maxX, maxY and the image sizes then stay 0.
			leftArrow  = Image.createImage( "/left.png" );
			rightArrow = Image.createImage( "/right.png" );
			 upArrow   = Image.createImage( "/up.png" );
			downArrow  = Image.createImage( "/down.png" );
		}
		catch( final Exception e )
		{ this.image = null; }

		// A scroll bar along one axis takes room from the other. A too-wide image gets a bottom
		// bar, so maxY loses the arrow height plus 1; for example, viewHeight 280 with a 12-pixel
		// arrow gives 267.
		if( this.image != null )
		{
			// Leave room for the scroll bars where the image does not fit.

			if( this.image.getWidth() <= viewWidth )
			{ maxY = viewHeight; }
			else
			{ maxY = viewHeight - leftArrow.getHeight() - 1; }

			if( this.image.getHeight() <= viewHeight )
			{ maxX = viewWidth; }
			else
			{ maxX = viewWidth - upArrow.getWidth() - 1; }

			imageWidth = this.image.getWidth();
			imageHeight = this.image.getHeight();
		}

		// Offsets are 0 or negative. They range from maxX - imageWidth (or maxY - imageHeight) up
		// to 0, starting at the top left.
		offsetX = 0;
		offsetY = 0;
	}

	public final void paint( final Graphics g )
	{
		// Show message if in message state.
		if( state == 1 )
		{
			paintMessage( g );
			return;
		}
		// otherwise...

		if( busy )
		{ return; }
		// otherwise...

		// Erase current screen.
		g.setColor( 200, 200, 200 );
		g.fillRect( 0, 0, getWidth(), getHeight() );

		// Display image, or warning if no image found.
		if( image != null )
		{
			// An image that fits the view is centered, and the scroll offsets are ignored.
			if( image.getWidth() <= getWidth() &&
				image.getHeight() <= getHeight() - super.menuHeight )
			{
				 // Center image.
				 g.drawImage( image,
							  getWidth() / 2,
							  getHeight() / 2,
							  Graphics.HCENTER | Graphics.VCENTER );

			}
			else
			{ // Show only part of image.
				g.drawImage( image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP );
			}
		}
		else
		{
			g.setColor( 200, 0, 0 );
			final String missingMessage = Strings.get( "missing_image" );
			g.drawString( missingMessage,
						  ( getWidth() / 2 ) -
						  ( g.getFont().stringWidth( missingMessage ) / 2 ),
						  getHeight() / 2,
						  0 );

		}

		// Show scroll controls.
		if( imageWidth > maxX )
		{
			// Show horizontal scrollbar.
			g.setColor( 200, 200, 200 );
			// Blanks the strip above and including the menu before drawing the bar.
			g.fillRect( 0,
						getHeight() - leftArrow.getHeight() - super.menuHeight,
						getWidth(),
						leftArrow.getHeight() + super.menuHeight );

			g.drawImage( leftArrow,
						 0,
						 viewHeight - leftArrow.getHeight(),
						 Graphics.LEFT | Graphics.TOP );

			g.drawImage( rightArrow,
						 viewWidth - ( rightArrow.getWidth() * 3 ),
						 viewHeight - rightArrow.getHeight(),
						 Graphics.LEFT | Graphics.TOP );

			g.setColor( 100, 100, 100 );
			g.drawRect( leftArrow.getWidth(),
						viewHeight - leftArrow.getHeight() + 2,
						viewWidth - ( rightArrow.getWidth() * 4 ),
						leftArrow.getHeight() - 4 );

			g.setColor( 100, 100, 150 );
			// The slider is half the track length, so dragX runs from 0 to the other half of the
			// track.
			g.fillRect( leftArrow.getWidth() + dragX,
						viewHeight - leftArrow.getHeight() + 2,
						( viewWidth - ( rightArrow.getWidth() * 4 ) ) / 2,
						leftArrow.getHeight() - 4 );
		}

		if( imageHeight > maxY )
		{
			// Show vertical scrollbar.
			g.setColor( 200, 200, 200 );
			g.fillRect( getWidth() - leftArrow.getHeight(),
						0,
						leftArrow.getHeight(),
						getHeight() );

			g.drawImage( upArrow,
						 viewWidth - upArrow.getWidth(),
						 0,
						 Graphics.LEFT | Graphics.TOP );

			g.drawImage( downArrow,
						 viewWidth - downArrow.getWidth(),
						 viewHeight - ( downArrow.getHeight() * 3 ),
						 Graphics.LEFT | Graphics.TOP );

			g.setColor( 100, 100, 100 );
			g.drawRect( viewWidth - upArrow.getWidth() + 2,
						upArrow.getHeight(),
						upArrow.getWidth() - 4,
						viewHeight - ( downArrow.getHeight() * 4 ) );

			g.setColor( 100, 100, 150 );
			g.fillRect( viewWidth - upArrow.getWidth() + 2,
						upArrow.getHeight() + dragY,
						upArrow.getWidth() - 4,
						( viewHeight - ( downArrow.getHeight() * 4 ) ) / 2 );
		}

		// Show small set of commands while viewing the image.
		if( this.needsRedraw == 1 )
		{
			// The menu is rebuilt only when flagged. Every scroll sets the flag again, because
			// repaint clears the screen.
			this.needsRedraw = 0;
			owner.menuLabels.removeAllElements();
			owner.menuCodes.removeAllElements();
			owner.menuLabels.addElement( Strings.get( "next" ) );
			owner.menuCodes.addElement( Integer.toString( 1 ) );
			owner.menuLabels.addElement( BaseScreen.backLabel );
			owner.menuCodes.addElement( Integer.toString( 5 ) );
			paintMenu( g, owner.menuLabels );
		}
	}

	/**
		Ticks the canvas while it is busy showing a message.
	*/
	public final void run()
	{
		// Tick every two seconds.
		while( busy && state == 1 )
		{
			// Runs only while busy in message state 1, ticking every two seconds.
			tick();
			try
			{ Thread.sleep( 2000 ); }
			catch( final InterruptedException e )
			{ e.printStackTrace(); }
		}
	}

	/**
		Process key repeats.
		@param keyCode code for key pressed.
	*/
	public final void keyRepeated( final int keyCode )
	{
		// Only devices that report repeat events scroll on held keys.
		if( hasRepeatEvents() )
		{
			scrollByKey( getGameAction( keyCode ) );
		}
	}

	/**
		Handles the soft keys, then scrolls by the key's game action.
		@param keyCode code for keypress.
	*/
	public final void keyPressed( final int keyCode )
	{
		switch( keyCode )
		{
			// Code -7 returns to the fallback screen, or sends command 5 to the owner. Codes -6
			// and -5 send command 1, the code of the "next" menu entry.
			case -7:
				if( this.fallbackScreen != null )
				{
					restoreCommands();
					owner.viewer.display.setCurrent( this.fallbackScreen );
					this.fallbackScreen.onSelect();
				}
				else
				{
					clearState( 0 );
					owner.commandBusy = false;
					owner.handleCommand( 5 );
				}
				break;

			case -6:
			case -5:
				clearState( 0 );
				owner.handleCommand( 1 );
				break;
		}

		// This runs for every key, including the codes handled above.
		scrollByKey( getGameAction( keyCode ) );
	}

	/**
		Scroll when user scrolls by press key with game action.
		@param gameAction game action for key pressed.
	*/
	private void scrollByKey( final int gameAction )
	{
		boolean addOffset = false;

		switch( gameAction )
		{
			case Canvas.UP:
				// Each step moves 4 pixels, clamped at 0. The slider snaps to 0 at the top so
				// rounding cannot drift.
				if( offsetY < 0 )
				{
					offsetY += 4;

					if( offsetY > 0 )
					{ offsetY = 0; }

					--panStepsY;
					dragY -= this.computeStepY();

					if( offsetY == 0 )
					{ dragY = 0; }

					addOffset = true;
				}
				break;

			case Canvas.DOWN:
				// The lower limit is maxY - imageHeight; for example, 267 - 400 gives -133. At the
				// limit the slider snaps to track length minus slider length.
				if( offsetY > maxY - imageHeight )
				{
					offsetY -= 4;

					if( offsetY < maxY - imageHeight )
					{ offsetY = maxY - ( imageHeight ); }

					++panStepsY;
					dragY += this.computeStepY();

					if( offsetY == maxY - imageHeight )
					{
						dragY = viewHeight - downArrow.getHeight() * 4 -
							((viewHeight - (downArrow.getHeight() * 4)) / 2);
					}

					addOffset = true;
				}
				break;

			case Canvas.LEFT:
				if( offsetX < 0 )
				{
					offsetX += 4;

					if( offsetX > 0 )
					{ offsetX = 0; }

					--panStepsX;
					dragX -= this.computeStepX();

					if( offsetX == 0 )
					{ dragX = 0; }

					addOffset = true;
				}
				break;

			 case Canvas.RIGHT:
				if( offsetX > maxX - imageWidth )
				{
					offsetX -= 4;
					if( offsetX < maxX - imageWidth )
					{ offsetX = maxX - ( imageWidth ); }

					++panStepsX;
					dragX += this.computeStepX();

					if( offsetX == maxX - imageWidth )
					{
						dragX = viewWidth - (leftArrow.getWidth() * 4 ) -
							((viewWidth - rightArrow.getWidth() * 4) / 2);
					}

					addOffset = true;
				}
				break;
		}

		if( addOffset )
		{
			this.needsRedraw = 1;
			repaint();
		}
	}

	/**
		Computes distance the vertical slider should move
		for one keypad movement.
		@return distance the slider should move up or down.
	*/
	private int computeStepY()
	{
		// Steps needed is the hidden pixels over 4, rounded up: 133 hidden gives 34 steps. Called
		// only after a move, when hidden is at least 1, so distribution is never 0.
		final int hidden      = imageHeight - maxY;
		int distribution = hidden / 4;

		// Get remaining distance between
		//  end of scrollbar and down scroll graphic.
		final int remaining =
			viewHeight - (upArrow.getHeight() * 5) -
			(( viewHeight - (downArrow.getHeight() * 4) ) / 2);

		if( hidden % 4 > 0 )
		{ ++distribution; }

		int result  = remaining / distribution;

		if( remaining % distribution > 3 )
		{ result += computeStep( distribution, remaining, panStepsY ); }

		return result;

	}

	/**
		Computes distance the horizontal slider should move
		for one keypad movement.
		@return distance the slider should move left or right.
	*/
	private int computeStepX()
	{
		final int hidden      = imageWidth - maxX;
		int distribution = hidden / 4;
		final int remaining =
			viewWidth - (leftArrow.getWidth() * 5) -
			(( viewWidth - (leftArrow.getWidth() * 4) ) / 2);

		if( hidden % 4 > 0 )
		{ ++distribution; }

		int result = remaining / distribution;

		if( remaining % distribution > 3 )
		{ result += computeStep( distribution, remaining, panStepsX ); }

		return result;
	}

	/**
		Computes extra pixels to spread the remainder over the steps.
		@return extra pixels for this step.
	*/
	private static int computeStep( int modulus, int divisor, final int steps )
	{
		// Spreads the leftover pixels over the steps. For modulus 10 and divisor 107: the
		// remainder 7 adds 1 on even steps, then the remainder 2 adds 1 more on multiples of 4. A
		// modulus below 3 leaves a remainder of 1 or less and stops the loop.
		int result = 0;

		for( int i = 0; i <= 3; ++i )
		{
			final int remainder = divisor % modulus;

			if( remainder > 1 )
			{
				final int tempResult = remainder / (modulus / 2);

				if( tempResult >= 1 )
				{
					if( i == 0 && steps % 2 == 0 )
					{ result += tempResult; }

					if( i == 1 && steps % 4 == 0 )
					{ result += tempResult; }

					if( i == 2 && steps % 8 == 0 )
					{ result += tempResult; }

					if( i == 3 && steps % 16 == 0 )
					{ result += tempResult; }
				}

				// Halving the modulus halves how often the next share is added: every 2nd, then
				// 4th, 8th, 16th step.
				divisor     = remainder % (modulus / 2);
				modulus /= 2;
			}
			else
			{ break; }
		}

		return result;
	}

	/**
		Restores menu text and labels for main form
		for when user quits viewing images.
	*/
	private void restoreCommands()
	{
		// Rebuilds the owner's menu from the copies taken in the constructor.
		owner.menuLabels.removeAllElements();
		owner.menuCodes.removeAllElements();

		for( int i = 0; i < savedCommands.length; ++i )
		{
			owner.menuLabels.addElement( savedCommands[i] );
			owner.menuCodes.addElement( savedValues[i] );
		}
	}
}
