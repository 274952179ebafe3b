/*
 * Summarises the wifi readings of one bssid at one pin as a mean and a standard deviation, both
 * fixed at construction.
 */
package my.bririlia.miilp.core.model;

public class PinWifiAgg
{
	private String	pinId		= null;
	private String	bssid		= null;
	private double	mean		= 0.0;
	private double	stdDev		= 0.0;

	public PinWifiAgg( String pinId, String bssid, double mean, double stdDev )
	{
		this.pinId	= pinId;
		this.bssid	= bssid;
		this.mean	= mean;
		this.stdDev	= stdDev;
	}

	public String getPinId()
	{
		return this.pinId;
	}

	public String getBssid()
	{
		return this.bssid;
	}

	public double getMean()
	{
		return this.mean;
	}

	public double getStdDev()
	{
		return this.stdDev;
	}

	/**
	 * Equality and hash key on pin id and bssid alone, so each pin and bssid pair counts once in a
	 * set whatever its mean or deviation.
	 */
	@Override
	public boolean equals( Object other )
	{
		final PinWifiAgg otherPinWifiAgg = (PinWifiAgg)other;

		if( otherPinWifiAgg == null )
		{
			return false;
		}

		if( otherPinWifiAgg.getPinId().equals( this.pinId ) && otherPinWifiAgg.getBssid().equals( this.bssid ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return ( this.pinId + this.bssid ).hashCode();
	}
}
