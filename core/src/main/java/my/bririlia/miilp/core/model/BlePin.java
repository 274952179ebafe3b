/*
 * Ties a BLE device address to a profile id and a pin id. Equality and hash use the address alone,
 * so in a set or as a map key two BlePins with the same address but different pins count as one.
 */
package my.bririlia.miilp.core.model;

public class BlePin
{
	private String	address		= null;
	private String	profileId	= null;
	private String	pinId		= null;

	public BlePin( String address, String profileId, String pinId )
	{
		this.address	= address;
		this.profileId	= profileId;
		this.pinId		= pinId;
	}

	public String getAddress()
	{
		return this.address;
	}

	public String getProfileId()
	{
		return this.profileId;
	}

	public String getPinId()
	{
		return this.pinId;
	}
	
	@Override
	public boolean equals( Object other )
	{
		final BlePin otherBle = (BlePin)other;

		if( otherBle == null )
		{
			return false;
		}

		return otherBle.getAddress().equals( this.address );
	}
	
	@Override
	public int hashCode()
	{
		return this.address.hashCode();
	}
}
