/*
 * Extends a wifi reading with the id of the pin it was recorded at. Two PinWifi values are equal
 * when pin id, timestamp and bssid all match; level and ssid are ignored, and the hash joins those
 * three values.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class PinWifi extends WifiData
{
	private String pinId = null;

	public PinWifi( String pinId, Date timestamp, String bssid, int level, String ssid )
	{
		super( timestamp, bssid, level, ssid );

		this.pinId = pinId;
	}

	public String getPinId()
	{
		return this.pinId;
	}

	@Override
	public boolean equals( Object other )
	{
		final PinWifi otherPinWifi = (PinWifi)other;

		if( otherPinWifi == null )
		{
			return false;
		}

		if( otherPinWifi.getPinId().equals( this.pinId ) && otherPinWifi.getTimestamp().equals( this.getTimestamp() ) &&
			otherPinWifi.getBssid().equals( this.getBssid() ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return ( this.pinId + this.getTimestamp() + this.getBssid() ).hashCode();
	}
}
