/*
 * Converts a single step reading to and from a text block between start and end marker lines,
 * holding one line of timestamp in milliseconds and count, or no line when the reading is null.
 */
package my.bririlia.miilp.core.serialize;

import java.util.Date;

import my.bririlia.miilp.core.model.StepData;

public class CCsvStepSerialize implements IStepSerialize
{
	@Override
	public String toString( StepData entry )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START Step #\n" );
		
		// A null entry still writes both markers, and fromString reads that empty block back as
		// null.
		if( entry != null )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getCount() );
			builder.append( "\n" );
		}
		
		builder.append( "# END Step #\n" );
		
		return builder.toString();
	}

	@Override
	public StepData fromString( String value )
	{
		final StringBuilder	builder		= new StringBuilder( value );
		StepData			entry		= null;

		final String		startKey	= "# START Step #\n";
		final String		endKey		= "# END Step #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entry;
	    }
	    else
	    {
	    	// The tail goes first so the head deletion still uses a correct startKeyPos.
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
		
		entry	= new StepData( new Date( Long.parseLong( tokens[0] ) ),
		  							Long.parseLong( tokens[1] ) );
		
		return entry;
	}
}
