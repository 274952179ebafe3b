/*
 * Converts a list of wifi readings to and from a text block framed by start and end marker lines,
 * with one comma separated line per reading: timestamp in milliseconds, bssid, level and ssid.
 * fromString reads back the lines toString wrote between the markers.
 */
package my.bririlia.miilp.core.serialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.bririlia.miilp.core.model.WifiData;

public class CCsvWifiListSerialize implements IWifiListSerialize
{
	@Override
	public String toString( Iterable<WifiData> entries )
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "# START WifiList #\n" );
		
		for( final WifiData entry : entries )
		{
			builder.append( entry.getTimestamp().getTime() );
			builder.append( "," );
			builder.append( entry.getBssid() );
			builder.append( "," );
			builder.append( entry.getLevel() );
			builder.append( "," );
			builder.append( entry.getSsid() );
			builder.append( "\n" );
		}
		
		builder.append( "# END WifiList #\n" );
		
		return builder.toString();
	}

	@Override
	public Iterable<WifiData> fromString( String value )
	{
		final List<WifiData>	entries		= new ArrayList<WifiData>();
		final StringBuilder		builder		= new StringBuilder( value );

		final String			startKey	= "# START WifiList #\n";
		final String			endKey		= "# END WifiList #\n";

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
    		// The -1 limit keeps trailing empty fields: "1000,ab,-70," gives four tokens with an
    		// empty ssid, where the plain split would give three.
    		final String [] tokens		= line.split( "," , -1 );
    		final WifiData	entry		= new WifiData( new Date( Long.parseLong( tokens[0] ) ),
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
