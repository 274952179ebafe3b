/*
 * Holds one step reading, a timestamp with a long count, both fixed by the constructor.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class StepData
{
	private Date timestamp 	= null;
	private long count		= 0;

	public StepData( Date timestamp, long count )
	{
		this.timestamp	= timestamp;
		this.count		= count;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public long getCount()
	{
		return this.count;
	}
}
