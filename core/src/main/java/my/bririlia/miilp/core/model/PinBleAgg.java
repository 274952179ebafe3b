/*
 * Summarises the BLE readings of one address at one pin as a mean and a standard deviation, both
 * fixed at construction.
 */
package my.bririlia.miilp.core.model;

public class PinBleAgg
{
	private String	pinId		= null;
	private String	address		= null;
	private double	mean		= 0.0;
	private double	stdDev		= 0.0;

	public PinBleAgg( String pinId, String address, double mean, double stdDev )
	{
		this.pinId		= pinId;
		this.address	= address;
		this.mean		= mean;
		this.stdDev		= stdDev;
	}

	public String getPinId()
	{
		return this.pinId;
	}

	public String getAddress()
	{
		return this.address;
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
	 * Equality and hash key on pin id and address alone, so each pin and address pair counts once
	 * in a set whatever its mean or deviation.
	 */
	@Override
	public boolean equals( Object other )
	{
		final PinBleAgg otherPinBleAgg = (PinBleAgg)other;

		if( otherPinBleAgg == null )
		{
			return false;
		}

		if( otherPinBleAgg.getPinId().equals( this.pinId ) && otherPinBleAgg.getAddress().equals( this.address ) )
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return ( this.pinId + this.address ).hashCode();
	}
}
