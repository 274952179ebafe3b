/*
 * Converts a list of step readings to and from a text block framed by start and end marker lines,
 * with one line per reading holding the timestamp in milliseconds and the count. fromString reads
 * back each line toString wrote between the markers.
 */
package my.bririlia.miilp.core.serialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.bririlia.miilp.core.model.StepData;

public class CCsvStepListSerialize implements IStepListSerialize
{
	@Override
	public String toString( Iterable<StepData> entries )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START StepList #\n" );
		
		for( final StepData entry : entries )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getCount() );
			builder.append( "\n" );
		}
		
		builder.append( "# END StepList #\n" );
		
		return builder.toString();
	}

	@Override
	public Iterable<StepData> fromString( String value )
	{
		final List<StepData>	entries		= new ArrayList<StepData>();
		final StringBuilder	builder		= new StringBuilder( value );

		final String		startKey	= "# START StepList #\n";
		final String		endKey		= "# END StepList #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    // A block missing either marker yields an empty list rather than an error.
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entries;
	    }
	    else
	    {
	    	// Cutting the tail first leaves startKeyPos valid for the second deletion.
	    	builder.delete( endKeyPos, builder.length() );
			builder.delete( 0, startKeyPos + startKey.length() );
	    }

	    while( builder.length() > 0 )
    	{
    		final int		newline		= builder.indexOf( "\n" );
    		final String	line		= builder.substring( 0, newline );
    		// A line such as "1000,42" splits into a millisecond timestamp of 1000 and a count of
    		// 42.
    		final String [] tokens		= line.split( "," , -1 );
     		final StepData	entry		= new StepData( new Date( Long.parseLong( tokens[0] ) ),
    													Long.parseLong( tokens[1] ) );

    		entries.add( entry );
			// Dropping the parsed line and its newline brings the next line to the front until
			// none remain.
			builder.delete( 0, newline + 1 );
    	}
		
		return entries;
	}
}
