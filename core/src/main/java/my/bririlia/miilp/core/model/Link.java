/*
 * Describes a weighted connection from one pin, given as profile id plus pin id, to another pin,
 * with a flag telling whether it runs both ways. Weight and flag can change after construction,
 * but the four endpoint ids cannot.
 */
package my.bririlia.miilp.core.model;

public class Link
{
	private String	profileId1	= null;
	private String	pinId1		= null;
	private String	profileId2	= null;
	private String	pinId2		= null;
	private float	weight		= 0;
	private boolean	bidirect	= false;

	public Link( String profileId1, String pinId1, String profileId2, String pinId2, float weight, boolean bidirect )
	{
		this.profileId1	= profileId1;
		this.pinId1		= pinId1;
		this.profileId2	= profileId2;
		this.pinId2		= pinId2;
		this.weight		= weight;
		this.bidirect	= bidirect;
	}

	public String getProfileId1()
	{
		return this.profileId1;
	}

	public String getPinId1()
	{
		return this.pinId1;
	}

	public String getProfileId2()
	{
		return this.profileId2;
	}

	public String getPinId2()
	{
		return this.pinId2;
	}

	public float getWeight()
	{
		return this.weight;
	}

	public void setWeight( float weight )
	{
		this.weight = weight;
	}

	public boolean isBidirect()
	{
		return this.bidirect;
	}
	
	public void setBidirect( boolean bidirect )
	{
		this.bidirect = bidirect;
	}

	/**
	 * Compares the four endpoint ids in order, so a link from A to B does not equal one from B to
	 * A even when bidirect is true; weight and the flag play no part.
	 */
	@Override
	public boolean equals( Object other )
	{
		final Link otherLink = (Link)other;

		if( otherLink == null )
		{
			return false;
		}

		if( otherLink.getProfileId1().equals( this.profileId1 ) && otherLink.getPinId1().equals( this.pinId1 ) &&
			otherLink.getProfileId2().equals( this.profileId2 ) && otherLink.getPinId2().equals( this.pinId2 ) )
		{
			return true;
		}

		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Joins the same four ids that equals compares, so equal links always produce equal
		// hashes.
		return ( this.profileId1 + this.pinId1 + this.profileId2 + this.pinId2 ).hashCode();
	}
}
