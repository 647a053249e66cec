package unnamed;

import java.util.Vector;

/**
	Special Vector that parses a comma-separated list of strings.
*/
public final class CommaList extends Vector
{

	public static char getSeparator()
	{ return ',';
	}

	/**
		Creates new CommaList from comma-separated list.

		@param list list of comma-separated strings.
	*/
	public CommaList( final String list )
	{
		// Each separator ends an item, and the last item is always added. So "a,,b" gives "a", "",
		// "b"; "a," gives "a", ""; and "" gives a single empty string.
		StringBuffer currentItem = new StringBuffer( 3 );

		for( int i = 0; i < list.length(); ++i )
		{
			final char currentChar = list.charAt( i );

			if( currentChar != getSeparator() )
			{
				currentItem.append( currentChar );
			}
			else
			{
				addElement( currentItem.toString() );
				currentItem = new StringBuffer( 3 );
			}
		}

		addElement( currentItem.toString() );
	}

	/**
		Returns int at index given, or 0 if it cannot be parsed.

		@param index index
		@return integer at <code>index</code>.
	*/
    public final int getInt( final int index )
    {
		try
		{
			// Any failure returns 0, including a bad index or non-numeric text, so these cannot be
			// told apart from a stored "0".
			return Integer.parseInt( getString( index ) );
		}
		catch( final Exception e )
		{
			return 0;
		}
    }

	/**
		Returns string at given index.
		@param index index of string to return
		@return object at index given.
	*/
   	public final String getString( final int index )
	{
		return (String) elementAt( index );
	}
}
