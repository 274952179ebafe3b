package my.bririlia.miilp.core.model;

import java.util.Date;

/**
 * One barometer reading with its time, the reference it is measured against and the floor it
 * gives relative to that reference. There are no setters after construction.
 */
public class FloorData
{
	private Date	timestamp		= null;
	private float	currentAltitude	= 0.0f;
	private float	currentPressure	= 0.0f;
	private float	refAltitude		= 0.0f;
	private float	refPressure		= 0.0f;
	private int		relFloor		= 0;

	public FloorData( Date timestamp, float currentAltitude, float currentPressure, float refAltitude, float refPressure, int relFloor )
	{
		this.timestamp			= timestamp;
		this.currentAltitude	= currentAltitude;
		this.currentPressure	= currentPressure;
		this.refAltitude		= refAltitude;
		this.refPressure		= refPressure;
		this.relFloor			= relFloor;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public float getCurrentAltitude()
	{
		return this.currentAltitude;
	}

	public float getCurrentPressure()
	{
		return this.currentPressure;
	}

	public float getRefAltitude()
	{
		return this.refAltitude;
	}

	public float getRefPressure()
	{
		return this.refPressure;
	}

	public int getRelFloor()
	{
		return this.relFloor;
	}
}
