/*
 * Extends a BLE reading with the id of the pin it was recorded at. Two PinBle values are equal
 * when pin id, timestamp and address all match; rssi and name are ignored, and the hash joins the
 * same three values.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class PinBle extends BleData
{
	private String pinId = null;

	public PinBle( String pinId, Date timestamp, String address, int rssi, String name )
	{
		super( timestamp, address, rssi, name );

		this.pinId = pinId;
	}

	public String getPinId()
	{
		return this.pinId;
	}

	@Override
	public boolean equals( Object other )
	{
		final PinBle otherPinBle = (PinBle)other;

		if( otherPinBle == null )
		{
			return false;
		}

		if( otherPinBle.getPinId().equals( this.pinId ) && otherPinBle.getTimestamp().equals( this.getTimestamp() ) &&
			otherPinBle.getAddress().equals( this.getAddress() ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return ( this.pinId + this.getTimestamp() + this.getAddress() ).hashCode();
	}
}
