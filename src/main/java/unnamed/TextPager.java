package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
   Breaks text up into lines that do not exceed the
   width given in the constructor.

   Also records, for each line, markers for the positions
   where the font changes or a break tag starts.
*/
public final class TextPager implements Enumeration
{

	/**
		Text to be paged.
	*/
	private String text;

	/**
		Maximum width of screen.
	*/
	private short maxWidth;

	/**
		End of the current line.
	*/
	private short lineEnd;

	/**
		Position to start beginning of line.
	*/
	private short offset           = 0;

	/**
		Start positions of text that needs to be formatted
		with the font specified by the matching elements in
		the code vector.
	*/
	private Vector markerPositions = new Vector();

	/** End positions of the formatted text. */
	private Vector markerLimits = new Vector();

	/** Font codes of the formatted text. */
	private Vector markerCodes = new Vector();

	/** Set to true if a break tag was encountered. */
	private boolean pendingMarker = false;

	/** Markers for the current line. */
	public Vector markers;

	/** Keep an increasing position offset as text is removed from top
	    of text we're processing. */
	public static short totalOffset = 0;

	/** Font of the current character. */
	public Font currentFont = null;

	/** Font of the previous character. */
	public Font lastFont = null;

	/** True if we're in a font marker. */
	public boolean inMarker = false;

	/** Index of current marker for a given range of text. */
	public short markerIndex = 0;

	/** Index of marker found for a given position of text. */
	public short foundIndex = 0;

	/** Offset for this marker. */
	public short baseOffset = 0;

	/**
	   Constructor.
	*/
	public TextPager( String newString, int newWidth )
	{
		text      = newString;
		maxWidth = (short) newWidth;

		// The discarded length call makes a null string fail here with NullPointerException.
		text.length();
	}

	/** Font of the text outside markers. */
	private Font baseFont = BaseCanvas.normalFont;

	/**
	   Constructor for text without markers, measured in the given font.
	*/
	public TextPager( Font font, String newString, int newWidth )
	{
		this( newString, newWidth );
		baseFont = font;
	}

	/**
	   Constructor.
	*/
	public TextPager( String newString,
					  int newWidth,
					  Vector newMarkerLocations,
					  Vector newMarkerLimits,
					  Vector newMarkerCodes )
	{
		text      = newString;
		maxWidth = (short) newWidth;

		text.length();

		markerPositions = newMarkerLocations;
		markerLimits = newMarkerLimits;
		markerCodes = newMarkerCodes;
	}

	/**
	   Returns true when there's another line.
	   @return true if there is another line.
	*/
	public boolean hasMoreElements()
	{
		// After each line, text is trimmed and lineEnd reset to 0. This is therefore true while
		// any text remains.
		if( lineEnd < text.length() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	   Returns next line of text.

	      @return next line of text.
	      @throws NoSuchElementException if we've run out of
	         elements.
	*/
	public Object nextElement() throws NoSuchElementException
	{
		try
		{
			// Marker positions are absolute, so consumed text is cut off and baseOffset grows by
			// the line plus any skipped separator. For "hello world", breaking at 5 and skipping
			// the space adds 6, and "world" remains.
			short next      = findBreak();
			String toBreak  = text.substring( (int) offset, (int) next );
			offset = next;

			if( ( text.length() - 1 ) > offset )
			{
				// Ends with space or newline character.  Skip it.
				if( text.charAt( (int) offset ) == ' ' ||
						text.charAt( (int) offset ) == '\n' )
				{
					++lineEnd;
					++offset;
				}
			}

			// Remove last line of text from text to process.
			text = text.substring( (int) offset );

			// Keep track of total offset from beginning
			//  of text for markers.
			baseOffset += lineEnd;
			// totalOffset is static, so with several pagers it holds the last one's value.
			totalOffset = baseOffset;

			offset      = 0;
			lineEnd = 0;

		    return toBreak;
		}
	    catch( IndexOutOfBoundsException e )
		{
			// Any failure is reported as NoSuchElementException, as Enumeration expects.
			throw new NoSuchElementException( e.getMessage() );
		}
	    catch( Exception e )
		{
			throw new NoSuchElementException( e.getMessage() );
		}
	}

	/**
		Returns font as specified by codes from vector of
		paging markers.
	   @return appropriate font.
	*/
	private static Font fontForCode( final byte code )
	{
		// Codes outside 1 to 5 give null, including the 7 that recordMarker writes for break tags.
		Font result = null;

		switch( code )
		{
			case 1:
				result = BaseCanvas.normalFont;
				break;

			case 2:
				result = BaseCanvas.largeFont;
				break;

			case 3:
				result = BaseCanvas.smallFont;
				break;

			case 4:
				result = BaseCanvas.boldFont;
				break;

			case 5:
				result = BaseCanvas.linkFont;
				break;
		}

		return result;
	}

	/**
	   Retrieves the absolute offset after the lines returned so far, as a string.

	      @return text.
	*/
	public String getOffsetText()
	{
		return Integer.toString( (int) baseOffset );
	}

	/**
	   Returns end of next line of text.

	      @return end of next line of text.
	*/
	private short findBreak()
	{
		short wordEnd    = 0;
		short firstOpportunity    = -1;
		int length     = 0;
		markers = new Vector();
		boolean nothingRecorded = true;
		short markerStart    = 0;

		// Positions and limits are stored as decimal strings, so lookups convert the absolute
		// position wordEnd + baseOffset.
		while( wordEnd < text.length() )
		{
			// Adjust the current font if we're switching to
			//  or from a custom font when paging through the
			//  document.

			if( markerPositions.indexOf(
					Integer.toString( wordEnd + baseOffset ) ) != -1 ||
								inMarker )
			{
				foundIndex = (short) markerPositions.indexOf(
					Integer.toString( wordEnd + baseOffset ) );

				if( foundIndex != -1 )
				{ // Start of marker for this text section.

					inMarker    = true;
					markerIndex = foundIndex;
					byte code   = Byte.parseByte(
							(String) markerCodes.elementAt( markerIndex ) );
					currentFont = fontForCode( code );
					markerStart    = wordEnd;
				}
				else if( wordEnd + baseOffset >= Integer.parseInt(
						(String) markerLimits.elementAt( markerIndex ) ) )
				{
					// Reached limit of current marker.
					inMarker = false;
					markerStart    = wordEnd;
				}

				length += currentFont.stringWidth(
					text.substring( wordEnd, wordEnd + 1 ) );
			}
			else
			{ // No marker; use default font.

				// Break tag positions are checked only outside font markers.
				currentFont = baseFont;

				if( MarkupLoader.scrollTags.indexOf(
						Integer.toString( wordEnd + baseOffset ) ) !=
																  -1 )
				{
					// Encountered a break point.
					pendingMarker = true;
					markerStart    = wordEnd;
				}

				length += currentFont.stringWidth(
					text.substring( wordEnd, wordEnd + 1 ) );
			}

			// Add any new markers if we're using a new font.
			if( !currentFont.equals( lastFont ) || pendingMarker )
			{
				// lastFont carries over between lines. A font change at the start of a line
				// therefore records a marker only if it differs from the previous line's last
				// font.
				recordMarker( currentFont, markerStart );
				nothingRecorded = false;
			}

			lastFont = currentFont;

			if( text.charAt( wordEnd ) == ' ' ||
				text.charAt( wordEnd ) == '-' ||
				text.charAt( wordEnd ) == '_' ||
				text.charAt( wordEnd ) == '/' ||
				text.charAt( wordEnd ) == ':' ||
				text.charAt( wordEnd ) == '.' ||
				text.charAt( wordEnd ) == '@' )
			{ // Possible word break.

				firstOpportunity = wordEnd;
			}

			// A newline always ends the line. Otherwise the line ends once its width reaches
			// maxWidth - 10, leaving a 10-pixel margin.
			if( text.charAt( wordEnd ) == '\n' )
			{ // New line--stop here.

				firstOpportunity = wordEnd;
				break;
			}
			else if( length < maxWidth - 10 )
			{
				// Not at the end of screen--keep going.
				++wordEnd;
			}
			else
			{ // End of screen.

				// Prefer breaking at a later marker start; one at the line's start is no break.
				if( markerStart > firstOpportunity && markerStart > 0 )
				{
					firstOpportunity = markerStart;
				}

				break;
			}
		}

		// The line breaks at the last break opportunity, or at a later marker start. Without
		// either, it breaks at the current character.
		if( wordEnd >= text.length() - 1 )
		{
			// Reached end of text.
			lineEnd = wordEnd;
		}
		else if( firstOpportunity < lineEnd )
		{
			// No usable break point--break at current position.
			lineEnd = wordEnd;
		}
		else if( firstOpportunity < wordEnd )
		{
			// Break at the break point if the following word fits
			//  on a line; otherwise just after it.
			final int next = text.indexOf( " ", firstOpportunity );

			// Checks whether the run from the break point to the next space fits within the line
			// width.
			if( next != -1 &&
					currentFont.stringWidth( text.substring(
					firstOpportunity,
					next ) ) <= maxWidth - 10 )
			{
				lineEnd = firstOpportunity;
			}
			else
			{
				lineEnd = (short) (firstOpportunity + 1);
			}
		}
		else
		{
			lineEnd = firstOpportunity;
		}

		// A line with no marker gets a null entry, so markers is never empty after findBreak.
		if( nothingRecorded )
		{ // No formatting markers or break tags
		  //  found on this line.

			recordMarker( null, 0 );
		}

		return lineEnd;
	}


	/**
	   Adds a marker of the form "code|start" for the given font to
	   the markers of the current line.  No marker is represented
	   with a null value.
	*/
	private void recordMarker( final Font newFont, final int start )
	{
		String newMarker = null;

		if( newFont == null )
		{ // No marker this line.

			newMarker = null;
		}
		else if( pendingMarker )
		{ // Break tag marker.

			// Markers read "code|start", with start relative to the current line. Break tags use 7
			// and take precedence over the font code.
			newMarker     = "7|" + start;
			pendingMarker = false;
		}
		else if( newFont.equals( BaseCanvas.smallFont ) )
		{
			newMarker = "3|" + start;
		}
		else if( newFont.equals( BaseCanvas.normalFont ) )
		{
			newMarker = "1|" + start;
		}
		else if( newFont.equals( BaseCanvas.largeFont ) )
		{
			newMarker = "2|" + start;
		}
		else if( newFont.equals( BaseCanvas.boldFont ) )
		{
			newMarker = "4|" + start;
		}
		else if( newFont.equals( BaseCanvas.linkFont ) )
		{
			newMarker = "5|" + start;
		}

		markers.addElement( newMarker );
	}
}
