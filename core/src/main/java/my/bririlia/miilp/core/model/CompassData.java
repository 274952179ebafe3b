/*
 * Holds one compass reading, a timestamp and a degree value, both fixed once the constructor sets
 * them.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class CompassData
{
	private Date	timestamp 	= null;
	private double	degree		= 0.0;

	public CompassData( Date timestamp, double degree )
	{
		this.timestamp	= timestamp;
		this.degree		= degree;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public double getDegree()
	{
		return this.degree;
	}
}
