/*
 * Holds one wifi reading as four values fixed at construction, since there are no setters: the
 * time, the bssid, the integer level and the ssid. PinWifi extends it.
 */
package my.bririlia.miilp.core.model;

import java.util.Date;

public class WifiData
{
	private Date	timestamp	= null;
	private String	bssid		= null;
	private int		level		= 0;
	private String	ssid		= null;

	public WifiData( Date timestamp, String bssid, int level, String ssid )
	{
		this.timestamp	= timestamp;
		this.bssid		= bssid;
		this.level		= level;
		this.ssid		= ssid;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public String getBssid()
	{
		return this.bssid;
	}

	public int getLevel()
	{
		return this.level;
	}

	public String getSsid()
	{
		return this.ssid;
	}
}
