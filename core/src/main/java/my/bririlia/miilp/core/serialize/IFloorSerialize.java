/*
 * Declares conversion of one FloorData to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.FloorData;

public interface IFloorSerialize
{
	String			toString( FloorData entry );
	FloorData	fromString( String value );
}
