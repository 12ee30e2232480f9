/*
 * Checks CDirectObj and CGroupObj end to end against the StandInServer that StandInTestBase
 * starts. A frame written by one object must reach another registration as an indication carrying
 * the sender's physical address, priority, routing count, length, service and payload, while only
 * the writer gets a confirmation. Group objects of two clients on 1/0/1 exchange Boolean values,
 * and an object on 1/0/2 must hear none of them. Calls with a user object are checked through the
 * updateUI entries that Events records. The last test keeps calling a group getter while another
 * client sends 100 writes, under a 30 s timeout so that a hang fails.
 */
package de.garremex.cbis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/** Direct and group objects against the stand-in server. */
public class DirectGroupJobsTest extends StandInTestBase
{
	/**
	 * Target of every frame in these tests; the assertions compare it through shortValue().
	 */
	private static final EIBGroupAddr GROUP = new EIBGroupAddr("1/0/1");

	@Test
	public void directObjectWritesReadsAndAnswers() throws Exception
	{
		// Separate recorders let the writer's confirmation and the reader's indication be awaited
		// independently.
		Events writerEvents = new Events();
		Events readerEvents = new Events();
		CDirectObj writer = client.addDirectObj("bus");
		CDirectObj reader = client.addDirectObj("monitor");
		writer.addListener(writerEvents);
		reader.addListener(readerEvents);
		client.startUp();
		await(() -> writer.isConnected() && reader.isConnected());
		// Before any frame has arrived the direct object is already in direct mode but holds no
		// valid data.
		assertTrue(writer.isDirectMode() && !writer.isDataValid());

		// The arguments are priority 1, routing count 5, group and two payload values. The reader
		// reports exactly that priority and routing count, and a length of 3 for this two-value
		// payload.
		assertTrue(writer.writeRequest(1, 5, GROUP, new int[] { 0x0c, 0x33 }));
		writerEvents.awaitEvent("confirm");
		readerEvents.awaitEvent("indication");
		assertTrue(writer.isConfirm() && !writer.getConfirmError());
		// Only the sending object sees a confirmation; the receiving one got an indication.
		assertFalse(reader.isConfirm());
		assertEquals(GROUP.shortValue(), reader.getGroupAddr().shortValue());
		// Frames from the first client show up as 1.1.1, and the later test sees the second
		// client's frames as 1.1.2.
		assertEquals("1.1.1", reader.getPhysicalAddr().toString());
		assertEquals(1, reader.getPriority());
		assertEquals(5, reader.getRoutingCount());
		assertEquals(3, reader.getLength());
		assertEquals(CDirectObj.SV_WRITE, reader.getService());
		assertArrayEquals(new int[] { 0x0c, 0x33 }, (int[]) reader.getData());
		assertTrue(reader.hasTimeStamp() && reader.getTimeStamp() instanceof Date);
		assertTrue(reader.isDataValid());

		// Clearing is needed, or awaitEvent would match the earlier indication at once.
		readerEvents.list.clear();
		// The test expects the answer, a read response, to carry the payload written just above.
		assertTrue(reader.readRequest(3, 6, GROUP));
		readerEvents.awaitEvent("indication");
		assertEquals(CDirectObj.SV_READ_RESPONSE, reader.getService());
		assertArrayEquals(new int[] { 0x0c, 0x33 }, (int[]) reader.getData());

		// Calls with a user object return before the job ends. hints.get(0) is this write's hint,
		// because the earlier calls passed no user object.
		assertTrue(writer.writeRequest(3, 6, GROUP, Integer.valueOf(1), "write"));
		writerEvents.awaitEvent("updateUI:write");
		assertTrue(writerEvents.hints.get(0).result);
		assertTrue(writer.readRequest(3, 6, GROUP, "read"));
		writerEvents.awaitEvent("updateUI:read");
		// A one-value payload comes back as an Integer, whereas the two-value payload above came
		// back as int[].
		assertTrue(writer.readResponse(3, 6, GROUP, Integer.valueOf(0)));
		assertTrue(writer.readResponse(3, 6, GROUP, Integer.valueOf(1), "response"));
		writerEvents.awaitEvent("updateUI:response");
		// The responses travel asynchronously, so the reader is polled until the last one, value 1
		// as a read response, has landed.
		await(() -> Integer.valueOf(1).equals(data(reader)) && readerServiceIs(reader, CDirectObj.SV_READ_RESPONSE));
	}

	@Test
	public void groupObjectConvertsAndHearsOnlyItsAddress() throws Exception
	{
		Events events = new Events();
		CGroupObj lamp = client.addGroupObj("light:1/0/1");
		lamp.setDataType(CGroupObj.DT_BOOL);
		lamp.addListener(events);
		// Adding a listener reports a status at once, before startUp, so the first recorded entry
		// is "status".
		assertEquals("status", events.list.get(0));
		client.startUp();
		await(() -> lamp.isConnected());

		// A second client puts the sender and the receivers on different connections; elsewhere is
		// left without a data type.
		CBISClient other = newClient();
		Events otherEvents = new Events();
		Events elseEvents = new Events();
		CGroupObj otherLamp = other.addGroupObj("light:1/0/1");
		CGroupObj elsewhere = other.addGroupObj("light:1/0/2");
		otherLamp.setDataType(CGroupObj.DT_BOOL);
		otherLamp.addListener(otherEvents);
		elsewhere.addListener(elseEvents);
		other.startUp();
		await(() -> otherLamp.isConnected());

		// These apply to later sends, and the receiver reports them back as priority 1 and routing
		// count 4.
		lamp.setSendPriority(1);
		lamp.setSendRoutingCount(4);
		assertTrue(lamp.writeRequest(Boolean.TRUE));
		events.awaitEvent("confirm");
		otherEvents.awaitEvent("indication");
		assertEquals(Boolean.TRUE, lamp.getData());
		assertTrue(lamp.isConfirm() && !lamp.getConfirmError());
		// The Boolean arrives with length 1 and is converted back to Boolean.TRUE on the other
		// side.
		assertEquals(Boolean.TRUE, otherLamp.getData());
		assertEquals(1, otherLamp.getPriority());
		assertEquals(4, otherLamp.getRoutingCount());
		assertEquals(1, otherLamp.getLength());
		assertEquals(CDirectObj.SV_WRITE, otherLamp.getService());
		assertEquals("1.1.1", otherLamp.getPhysicalAddr().toString());
		assertTrue(otherLamp.hasTimeStamp() && otherLamp.getTimeStamp() instanceof Date);
		// 1/0/2 must get neither an event nor data from a frame for 1/0/1.
		assertFalse(elseEvents.has("indication"));
		assertFalse(elsewhere.isDataValid());

		assertTrue(lamp.writeRequest(Boolean.FALSE, "write"));
		events.awaitEvent("updateUI:write");
		assertTrue(lamp.readRequest("read"));
		events.awaitEvent("updateUI:read");
		assertTrue(lamp.readRequest());
		assertTrue(lamp.readResponse(Boolean.TRUE));
		assertTrue(lamp.readResponse(Boolean.FALSE, "response"));
		events.awaitEvent("updateUI:response");
		// Several responses are in flight, so the wait is for the last value sent, FALSE.
		await(() -> Boolean.FALSE.equals(data(otherLamp)));

		CGroupObj late = client.addGroupObj("light:1/0/2");	// added while its device is connected
		assertTrue(elsewhere.writeRequest(Integer.valueOf(1)));
		// The item was added after startUp but still receives 1/0/2 frames once the second client
		// writes there.
		await(() -> late.isDataValid());
		assertEquals("1.1.2", late.getPhysicalAddr().toString());
	}

	@Test(timeout = 30000)
	public void groupGettersWhileFramesArrive() throws Exception
	{
		CGroupObj lamp = client.addGroupObj("light:1/0/1");
		client.startUp();
		CBISClient other = newClient();
		CDirectObj writer = other.addDirectObj("bus");
		other.startUp();
		await(() -> lamp.isConnected() && writer.isConnected());
		Thread writes = new Thread(() ->
		{
			for (int i = 0; i < 100; i++)
				try
				{
					// Alternates payloads 0 and 1 so that consecutive frames differ.
					writer.writeRequest(3, 6, GROUP, Integer.valueOf(i % 2));
				}
				catch (CBISException e)
				{
					throw new AssertionError(e);
				}
		});
		writes.start();
		// Spins until the writer thread has sent all 100 frames.
		while (writes.isAlive())	// each getter locks the group object, then reads its direct object
			lamp.getFlags();
		assertTrue(lamp.isDataValid());
	}

	/**
	 * Returns null instead of throwing while data is not yet valid, so await conditions can poll
	 * from the start.
	 */
	static Object data(Object item)
	{
		try
		{
			return item instanceof CDirectObj ? ((CDirectObj) item).getData() : ((CGroupObj) item).getData();
		}
		catch (CBISException e)
		{
			return null;
		}
	}

	/**
	 * A service that cannot be read yet counts as a mismatch rather than an error.
	 */
	static boolean readerServiceIs(CDirectObj item, int service)
	{
		try
		{
			return item.getService() == service;
		}
		catch (CBISException e)
		{
			return false;
		}
	}
}
