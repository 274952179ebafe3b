/*
 * Declares conversion of one CompassData to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.CompassData;

public interface ICompassSerialize
{
	String			toString( CompassData entry );
	CompassData fromString( String value );
}
