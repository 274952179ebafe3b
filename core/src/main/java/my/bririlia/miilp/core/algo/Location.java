/*
 * Mutable result holder produced by the location and navigation algorithms, exposing profile id,
 * x, y and description as public fields.
 */
package my.bririlia.miilp.core.algo;

public class Location
{

  /* Public vars */
  public String profileId = null;
  public float x = 0;
  public float y = 0;
  public String description = null;


  /* Constructor */
  public Location(String profileId, float x, float y, String description)
  {
    this.profileId = profileId;
    this.x = x;
    this.y = y;
    this.description = description;
  }
}
