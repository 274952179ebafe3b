/*
 * Converts a list of BLE readings to and from a text block framed by start and end marker lines,
 * with one comma separated line per reading: timestamp in milliseconds, address, rssi and name.
 * fromString reads back the lines toString wrote between the markers.
 */
package my.bririlia.miilp.core.serialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.bririlia.miilp.core.model.BleData;

public class CCsvBleListSerialize implements IBleListSerialize
{
	@Override
	public String toString( Iterable<BleData> entries )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START BleList #\n" );
		
		for( final BleData entry : entries )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getAddress() );
			builder.append( "," );
			builder.append( entry.getRssi() );
			builder.append( "," );
			builder.append( entry.getName() );
			builder.append( "\n" );
		}
		
		builder.append( "# END BleList #\n" );
		
		return builder.toString();
	}

	@Override
	public Iterable<BleData> fromString( String value )
	{
		final List<BleData>	entries		= new ArrayList<BleData>();
		final StringBuilder	builder		= new StringBuilder( value );

		final String		startKey	= "# START BleList #\n";
		final String		endKey		= "# END BleList #\n";

		final int startKeyPos	= builder.indexOf( startKey );
	    final int endKeyPos		= builder.indexOf( endKey );
	    		   
	    // A block missing either marker yields an empty list rather than an error.
	    if( startKeyPos < 0 || endKeyPos < 0 )
	    {
	    	return entries;
	    }
	    else
	    {
	    	// The tail is cut before the head so that startKeyPos still points at the right place;
	    	// deleting the head first would shift the end position.
	    	builder.delete( endKeyPos, builder.length() );
			builder.delete( 0, startKeyPos + startKey.length() );
	    }

	    while( builder.length() > 0 )
    	{
    		final int		newline		= builder.indexOf( "\n" );
    		final String	line		= builder.substring( 0, newline );
    		// The -1 limit keeps trailing empty fields: "1000,ab,-60," gives four tokens with an
    		// empty name, where the plain split would give three.
    		final String [] tokens		= line.split( "," , -1 );
    		final BleData	entry		= new BleData( new Date( Long.parseLong( tokens[0] ) ),
    													tokens[1],
    													Integer.parseInt( tokens[2] ),
    													tokens[3] );

    		entries.add( entry );
			// Removing the line with its newline moves the next line to the front, so the loop
			// ends once every line between the markers is consumed.
			builder.delete( 0, newline + 1 );
    	}
		
		return entries;
	}
}
