/*
 * Converts a single FloorData to and from a marker framed text block holding one line of six comma
 * separated fields: timestamp in milliseconds, current altitude, current pressure, reference
 * altitude, reference pressure and relative floor.
 */
package my.bririlia.miilp.core.serialize;

import java.util.Date;

import my.bririlia.miilp.core.model.FloorData;

public class CCsvFloorSerialize implements IFloorSerialize
{
	@Override
	public String toString( FloorData entry )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START Floor #\n" );
		
		// A null entry yields an empty block between the markers, which fromString turns back into
		// null.
		if( entry != null )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getCurrentAltitude() );
			builder.append( "," );
			builder.append( entry.getCurrentPressure() );
			builder.append( "," );
			builder.append( entry.getRefAltitude() );
			builder.append( "," );
			builder.append( entry.getRefPressure() );
			builder.append( "," );
			builder.append( entry.getRelFloor() );
			builder.append( "\n" );
		}
		
		builder.append( "# END Floor #\n" );
		
		return builder.toString();
	}

	@Override
	public FloorData fromString( String value )
	{
		final StringBuilder	builder		= new StringBuilder( value );
		FloorData			entry		= null;

		final String		startKey	= "# START Floor #\n";
		final String		endKey		= "# END Floor #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    // A missing marker returns null instead of throwing.
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entry;
	    }
	    else
	    {
	    	// The tail after the end marker goes first, since removing the head first would move
	    	// endKeyPos.
	    	builder.delete( endKeyPos, builder.length() );
			builder.delete( 0, startKeyPos + startKey.length() );
	    }
	
    	if( builder.length() == 0 )
    	{
    		return entry;
    	}
    	
		final int		newline		= builder.indexOf( "\n" );
		final String	line		= builder.substring( 0, newline );
		// Tokens must come in the order toString writes them: the first parses as a long, the next
		// four as float and the last as int.
		final String [] tokens		= line.split( "," , -1 );
		
		entry	= new FloorData( new Date( Long.parseLong( tokens[0] ) ),
		  							Float.parseFloat( tokens[1] ),
		  							Float.parseFloat( tokens[2] ),
		  							Float.parseFloat( tokens[3] ),
		  							Float.parseFloat( tokens[4] ),
		  							Integer.parseInt( tokens[5] ) );
		
		return entry;
	}
}
