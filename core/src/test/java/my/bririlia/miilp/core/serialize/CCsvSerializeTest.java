/*
 * Writes model values to the CSV blocks and reads them back, checking that every field survives.
 * It also checks what the reader gives for text lacking a start or end marker, and what the writer
 * outputs for null. A block is framed by lines such as "# START Floor #" and "# END Floor #". List
 * readers give an empty list, and single-value readers null, when the frame is incomplete.
 */
package my.bririlia.miilp.core.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.junit.Test;

import my.bririlia.miilp.core.algo.Location;
import my.bririlia.miilp.core.model.BleData;
import my.bririlia.miilp.core.model.CompassData;
import my.bririlia.miilp.core.model.FloorData;
import my.bririlia.miilp.core.model.StepData;
import my.bririlia.miilp.core.model.WifiData;

/**
 * The CSV text blocks give back what they were written from.
 */
public class CCsvSerializeTest
{
	@Test
	public void floorRoundTrip()
	{
		final CCsvFloorSerialize	serialize	= new CCsvFloorSerialize();
		// Each float here is exactly representable in binary, so the round trip is compared with
		// tolerance 0; relFloor -2 checks that a negative floor survives.
		final FloorData				back		= serialize.fromString( serialize.toString( new FloorData( new Date( 1234567L ), 12.5f, 1001.25f, 3.0f, 1013.0f, -2 ) ) );

		assertEquals( 1234567L, back.getTimestamp().getTime() );
		assertEquals( 12.5f, back.getCurrentAltitude(), 0 );
		assertEquals( 1001.25f, back.getCurrentPressure(), 0 );
		assertEquals( 3.0f, back.getRefAltitude(), 0 );
		assertEquals( 1013.0f, back.getRefPressure(), 0 );
		assertEquals( -2, back.getRelFloor() );
	}

	@Test
	public void listsRoundTrip()
	{
		final CCsvWifiListSerialize	wifiSerialize	= new CCsvWifiListSerialize();
		// A line before the block's start marker is skipped: only the two written entries come
		// back.
		final Iterator<WifiData>	wifi			= wifiSerialize.fromString( "noise\n" + wifiSerialize.toString( Arrays.asList(
			new WifiData( new Date( 10L ), "00:11:22:33:44:55", -61, "corp" ), new WifiData( new Date( 20L ), "66:77:88:99:aa:bb", -75, "" ) ) ) ).iterator();
		assertWifi( wifi.next(), 10L, "00:11:22:33:44:55", -61, "corp" );
		// An empty SSID reads back as the empty string.
		assertWifi( wifi.next(), 20L, "66:77:88:99:aa:bb", -75, "" );
		assertFalse( wifi.hasNext() );

		final CCsvBleListSerialize	bleSerialize	= new CCsvBleListSerialize();
		final Iterator<BleData>		ble				= bleSerialize.fromString( bleSerialize.toString( Arrays.asList(
			new BleData( new Date( 30L ), "be:ac:00:00:00:01", -48, "door" ) ) ) ).iterator();
		final BleData				b				= ble.next();
		assertEquals( Arrays.asList( 30L, "be:ac:00:00:00:01", -48, "door" ), Arrays.asList( b.getTimestamp().getTime(), b.getAddress(), b.getRssi(), b.getName() ) );
		assertFalse( ble.hasNext() );

		final CCsvStepListSerialize	stepSerialize	= new CCsvStepListSerialize();
		final Iterator<StepData>	steps			= stepSerialize.fromString( stepSerialize.toString( Arrays.asList(
			new StepData( new Date( 40L ), 7L ), new StepData( new Date( 50L ), 8L ) ) ) ).iterator();
		assertStep( steps.next(), 40L, 7L );
		assertStep( steps.next(), 50L, 8L );
		assertFalse( steps.hasNext() );
	}

	@Test
	public void singleValuesRoundTrip()
	{
		final CCsvCompassSerialize	compassSerialize	= new CCsvCompassSerialize();
		final CompassData			compass				= compassSerialize.fromString( compassSerialize.toString( new CompassData( new Date( 60L ), 271.5 ) ) );
		assertEquals( 60L, compass.getTimestamp().getTime() );
		// 271.5 is exact in binary, so tolerance 0 holds.
		assertEquals( 271.5, compass.getDegree(), 0 );

		final CCsvLocationSerialize	locationSerialize	= new CCsvLocationSerialize();
		final Location				location			= locationSerialize.fromString( locationSerialize.toString( new Location( "p1", 12.25f, -3.5f, "Lobby" ) ) );
		// A negative y and a description survive the round trip.
		assertEquals( Arrays.asList( "p1", 12.25f, -3.5f, "Lobby" ), Arrays.asList( location.profileId, location.x, location.y, location.description ) );

		final CCsvStepSerialize		stepSerialize		= new CCsvStepSerialize();
		assertStep( stepSerialize.fromString( stepSerialize.toString( new StepData( new Date( 70L ), 12L ) ) ), 70L, 12L );
	}

	@Test
	public void missingMarkersAndNullValues()
	{
		// A bare data row with no markers around it.
		final String	text	= "1,x,2,y\n";

		// No markers at all gives an empty list.
		assertFalse( new CCsvWifiListSerialize().fromString( text ).iterator().hasNext() );
		// A start marker without an end still gives an empty list.
		assertFalse( new CCsvBleListSerialize().fromString( "# START BleList #\n" + text ).iterator().hasNext() );
		// An end marker without a start gives an empty list.
		assertFalse( new CCsvStepListSerialize().fromString( text + "# END StepList #\n" ).iterator().hasNext() );
		assertNull( new CCsvCompassSerialize().fromString( text ) );
		// A full floor row after START but with no END still reads as null.
		assertNull( new CCsvFloorSerialize().fromString( "# START Floor #\n1,2,3,4,5,6\n" ) );
		// END alone reads as null.
		assertNull( new CCsvLocationSerialize().fromString( "# END Location #\n" ) );
		assertNull( new CCsvStepSerialize().fromString( text ) );

		// A null value writes just the markers, which read back as null.
		assertEquals( "# START Floor #\n# END Floor #\n", new CCsvFloorSerialize().toString( null ) );
		// That marker-only block reads back as null for every single-value type.
		assertNull( new CCsvFloorSerialize().fromString( new CCsvFloorSerialize().toString( null ) ) );
		assertNull( new CCsvCompassSerialize().fromString( new CCsvCompassSerialize().toString( null ) ) );
		assertNull( new CCsvLocationSerialize().fromString( new CCsvLocationSerialize().toString( null ) ) );
		assertNull( new CCsvStepSerialize().fromString( new CCsvStepSerialize().toString( null ) ) );
	}

	private static void assertWifi( WifiData wifi, long time, String bssid, int level, String ssid )
	{
		assertEquals( Arrays.asList( time, bssid, level, ssid ), Arrays.asList( wifi.getTimestamp().getTime(), wifi.getBssid(), wifi.getLevel(), wifi.getSsid() ) );
	}

	private static void assertStep( StepData step, long time, long count )
	{
		assertEquals( time, step.getTimestamp().getTime() );
		assertEquals( count, step.getCount() );
	}
}
