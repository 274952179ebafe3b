/*
 * Holds a point on a profile's map: its id, owning profile id, name, x and y position, and the
 * searchable and elevated flags. Every field except the two ids can be changed after construction.
 */
package my.bririlia.miilp.core.model;

public class Pin
{
	private String	id		= null;
	private String	profileId	= null;
	private String	name		= null;
	private float	x			= 0;
	private float	y			= 0;
	private boolean searchable	= false;
	private boolean elevated	= false;

	public Pin( String id, String profileId, String name, float x, float y, boolean searchable, boolean elevated )
	{
		this.id			= id;
		this.profileId	= profileId;
		this.name		= name;
		this.x			= x;
		this.y			= y;
		this.searchable	= searchable;
		this.elevated	= elevated;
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

	public String getProfileId()
	{
		return this.profileId;
	}

	public float getX()
	{
		return this.x;
	}

	public float getY()
	{
		return this.y;
	}

	/**
	 * Sets both coordinates in one call, so x and y are updated together.
	 */
	public void setXY( float x, float y )
	{
		this.x = x;
		this.y = y;
	}

	public boolean isSearchable()
	{
		return this.searchable;
	}

	public void setSearchable( boolean searchable )
	{
		this.searchable = searchable;
	}

	public boolean isElevated()
	{
		return this.elevated;
	}
	
	public void setElevated( boolean elevated )
	{
		this.elevated = elevated;
	}

	/**
	 * Equality and hash use the id alone, so a renamed or moved pin still equals its earlier self
	 * and keeps its place in hash sets and maps.
	 */
	@Override
	public boolean equals( Object other )
	{
		final Pin otherPin = (Pin)other;

		if( otherPin == null )
		{
			return false;
		}

		return otherPin.getId().equals( this.id );
	}
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
}
