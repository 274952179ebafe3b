/*
 * Converts one Location to and from a marker framed text block, writing its profile id, x, y and
 * description as one comma separated line and reading them back in that order.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.algo.Location;

public class CCsvLocationSerialize implements ILocationSerialize
{
	@Override
	public String toString( Location entry )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START Location #\n" );
		
		// A null location writes an empty block, which fromString reads back as null.
		if( entry != null )
		{
			builder.append( entry.profileId );
			builder.append( "," );
			builder.append( entry.x );
			builder.append( "," );
			builder.append( entry.y );
			builder.append( "," );
			builder.append( entry.description );
			builder.append( "\n" );
		}
		
		builder.append( "# END Location #\n" );
		
		return builder.toString();
	}

	@Override
	public Location fromString( String value )
	{
		final StringBuilder	builder		= new StringBuilder( value );
		Location			entry		= null;

		final String		startKey	= "# START Location #\n";
		final String		endKey		= "# END Location #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entry;
	    }
	    else
	    {
	    	// The tail is removed before the head so that startKeyPos is not shifted by the first
	    	// deletion.
	    	builder.delete( endKeyPos, builder.length() );
			builder.delete( 0, startKeyPos + startKey.length() );
	    }
	
    	if( builder.length() == 0 )
    	{
    		return entry;
    	}
    	
		final int		newline		= builder.indexOf( "\n" );
		final String	line		= builder.substring( 0, newline );
		// The -1 limit keeps an empty trailing description as an empty token instead of dropping
		// it.
		final String [] tokens		= line.split( "," , -1 );
		
		entry	= new Location( tokens[0], 
								Float.parseFloat( tokens[1] ),
								Float.parseFloat( tokens[2] ),
								tokens[3] );
		
		return entry;
	}
}
