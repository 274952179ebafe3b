/*
 * Holds one pressure reading, a timestamp and a float pressure value, both set by the constructor
 * and never changed afterwards.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class PressureData
{
	private Date	timestamp	= null;
	private float	pressure	= 0.0f;

	public PressureData( Date timestamp, float pressure )
	{
		this.timestamp	= timestamp;
		this.pressure	= pressure;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public float getPressure()
	{
		return this.pressure;
	}
}
