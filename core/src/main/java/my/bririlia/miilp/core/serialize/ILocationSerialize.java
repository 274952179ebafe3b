/*
 * Declares conversion of one Location to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.algo.Location;

public interface ILocationSerialize
{
	String			toString( Location entry );
	Location	fromString( String value );
}
