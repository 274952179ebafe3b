/*
 * Declares conversion of an iterable of StepData to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.StepData;

public interface IStepListSerialize
{
	String							toString( Iterable<StepData> entries );
	Iterable<StepData>	fromString( String value );
}
