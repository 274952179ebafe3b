/*
 * Converts a single compass reading to and from a text block between start and end marker lines.
 * The block holds one line with the timestamp in milliseconds and the degree, or nothing when the
 * reading is null.
 */
package my.bririlia.miilp.core.serialize;

import java.util.Date;

import my.bririlia.miilp.core.model.CompassData;

public class CCsvCompassSerialize implements ICompassSerialize
{
	@Override
	public String toString( CompassData entry )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START Compass #\n" );
		
		// A null entry still writes both markers, giving an empty block that fromString reads back
		// as null.
		if( entry != null )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getDegree() );
			builder.append( "\n" );
		}
		
		builder.append( "# END Compass #\n" );
		
		return builder.toString();
	}

	@Override
	public CompassData fromString( String value )
	{
		final StringBuilder	builder		= new StringBuilder( value );
		CompassData			entry		= null;

		final String		startKey	= "# START Compass #\n";
		final String		endKey		= "# END Compass #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entry;
	    }
	    else
	    {
	    	// Cutting after the end marker before removing the head keeps startKeyPos valid.
	    	builder.delete( endKeyPos, builder.length() );
			builder.delete( 0, startKeyPos + startKey.length() );
	    }
	
    	if( builder.length() == 0 )
    	{
    		return entry;
    	}
    	
		// Only the first line of the block is parsed; any further lines are ignored.
		final int		newline		= builder.indexOf( "\n" );
		final String	line		= builder.substring( 0, newline );
		final String [] tokens		= line.split( "," , -1 );
		
		entry	= new CompassData( new Date( Long.parseLong( tokens[0] ) ),
		  							Double.parseDouble( tokens[1] ) );
		
		return entry;
	}
}
