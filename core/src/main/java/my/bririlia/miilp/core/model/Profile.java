/*
 * Describes one map profile: an id, a name, a floor number, and the map's path, scale, angle,
 * width and height. Every field except the id has a setter, so a profile can be edited in place
 * without changing its identity.
 */
package my.bririlia.miilp.core.model;

public class Profile
{
	private String	id			= null;
	private String	name		= null;
	private int		floorNumber	= 0;
	private float	mapScale	= 0.0f;
	private String	mapPath		= null;
	/**
	 * Kept as a double, unlike the float scale, and stored as given with no range applied.
	 */
	private double	mapAngle	= 0;
	private int		mapWidth	= 0;
	private int		mapHeight	= 0;

	public Profile( String id, String name, int floorNumber, float mapScale, String mapPath, double mapAngle, int mapWidth, int mapHeight )
	{
		this.id			= id;
		this.name		= name;
		this.floorNumber= floorNumber;
		this.mapScale	= mapScale;
		this.mapPath	= mapPath;
		this.mapAngle	= mapAngle;
		this.mapWidth	= mapWidth;
		this.mapHeight	= mapHeight;
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getFloorNumber()
	{
		return this.floorNumber;
	}

	public void setFloorNumber( int floorNumber )
	{
		this.floorNumber = floorNumber;
	}

	public float getMapScale()
	{
		return this.mapScale;
	}

	public void setMapScale( float mapScale )
	{
		this.mapScale = mapScale;
	}

	public String getMapPath()
	{
		return this.mapPath;
	}

	public void setMapPath( String mapPath )
	{
		this.mapPath = mapPath;
	}

	public double getMapAngle()
	{
		return this.mapAngle;
	}

	public void setMapAngle( double mapAngle )
	{
		this.mapAngle = mapAngle;
	}

	public int getMapWidth()
	{
		return this.mapWidth;
	}

	public void setMapWidth( int mapWidth )
	{
		this.mapWidth = mapWidth;
	}

	public int getMapHeight()
	{
		return this.mapHeight;
	}

	public void setMapHeight( int mapHeight )
	{
		this.mapHeight = mapHeight;
	}

	/**
	 * Equality and hash look only at the id, so editing the name, floor or any map field leaves a
	 * profile equal to its earlier state and keeps its place in hash sets and maps.
	 */
	@Override
	public boolean equals( Object other )
	{
		final Profile otherProf = (Profile)other;

		if( otherProf == null )
		{
			return false;
		}

		return otherProf.getId().equals( this.id );
	}
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
}
