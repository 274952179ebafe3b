/*
 * Ties a wifi bssid to a profile id and a pin id. Equality and hash use the bssid alone, so two
 * WifiPins with the same bssid but different pins count as one in a set.
 */
package my.bririlia.miilp.core.model;

public class WifiPin
{
	private String	bssid		= null;
	private String	profileId	= null;
	private String	pinId		= null;

	public WifiPin( String bssid, String profileId, String pinId )
	{
		this.bssid		= bssid;
		this.profileId	= profileId;
		this.pinId		= pinId;
	}

	public String getBssid()
	{
		return this.bssid;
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
		final WifiPin otherWifi = (WifiPin)other;

		if( otherWifi == null )
		{
			return false;
		}

		return otherWifi.getBssid().equals( this.bssid );
	}
	
	@Override
	public int hashCode()
	{
		return this.bssid.hashCode();
	}
}
