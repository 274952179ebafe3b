/*
 * Extends a compass reading with the id of the pin it belongs to. Equality and hash rest on pin id
 * and timestamp, so two readings at the same pin and time match whatever their degree.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class PinCompass extends CompassData
{
	private String pinId = null;

	public PinCompass( String pinId, Date timestamp, double degree )
	{
		super( timestamp, degree );

		this.pinId = pinId;
	}

	public String getPinId()
	{
		return this.pinId;
	}

	@Override
	public boolean equals( Object other )
	{
		final PinCompass otherPinCompass = (PinCompass)other;

		if( otherPinCompass == null )
		{
			return false;
		}

		if( otherPinCompass.getPinId().equals( this.pinId ) && otherPinCompass.getTimestamp().equals( this.getTimestamp() ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return ( this.pinId + this.getTimestamp() ).hashCode();
	}
}
