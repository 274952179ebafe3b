/*
 * Declares conversion of an iterable of BleData to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.BleData;

public interface IBleListSerialize
{
	String							toString( Iterable<BleData> entries );
	Iterable<BleData>	fromString( String value );
}
