/*
 * Holds one BLE reading as four values fixed by the constructor, since there are no setters: the
 * time it was taken, the device address, the rssi level and the name.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class BleData
{
	private Date 	timestamp 	= null;
	private String	address		= null;
	private int		rssi		= 0;
	private String	name		= null;

	public BleData( Date timestamp, String address, int rssi, String name )
	{
		this.timestamp	= timestamp;
		this.address	= address;
		this.rssi		= rssi;
		this.name		= name;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public String getAddress()
	{
		return this.address;
	}

	public int getRssi()
	{
		return this.rssi;
	}

	public String getName()
	{
		return this.name;
	}
}
