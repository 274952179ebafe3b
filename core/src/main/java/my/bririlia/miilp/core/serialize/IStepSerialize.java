/*
 * Declares conversion of one StepData to a String and back.
 */
package my.bririlia.miilp.core.serialize;

import my.bririlia.miilp.core.model.StepData;

public interface IStepSerialize
{
	String			toString( StepData entry );
	StepData	fromString( String value );
}
