package my.bririlia.miilp.core.serialize;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import my.bririlia.miilp.core.model.FloorData;

public class CCsvSerializeTest
{
	@Test
	public void floorRoundTrip()
	{
		final CCsvFloorSerialize	serialize	= new CCsvFloorSerialize();
		final FloorData				back		= serialize.fromString( serialize.toString( new FloorData( new Date( 1234567L ), 12.5f, 1001.25f, 3.0f, 1013.0f, -2 ) ) );

		assertEquals( 1234567L, back.getTimestamp().getTime() );
		assertEquals( 12.5f, back.getCurrentAltitude(), 0 );
		assertEquals( 1001.25f, back.getCurrentPressure(), 0 );
		assertEquals( 3.0f, back.getRefAltitude(), 0 );
		assertEquals( 1013.0f, back.getRefPressure(), 0 );
		assertEquals( -2, back.getRelFloor() );
	}
}
