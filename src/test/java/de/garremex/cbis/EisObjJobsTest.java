/*
 * Tests CBISClient with CEisObj items against the StandInServer, with a fresh server and client
 * per test from StandInTestBase. The areas are start and shutdown, reconnection after the server
 * drops, telegrams split across TCP segments, and registration with reference counts. They also
 * cover configuration of version 2 and version 1 items, registration errors, and synchronous and
 * asynchronous reads, writes, requests and acknowledgements. connectedItem adds an item, starts
 * the client and waits until the item is valid, which most tests rely on. Asynchronous calls pass
 * a text as user object and are checked by awaiting the matching "updateUI:" entry. code turns a
 * thrown CBISException into its index in CBISException.ex_text for comparison with the CBISEX_
 * constants.
 */
package de.garremex.cbis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.Test;

import standin.StandInServer;

/** The client and its EIS objects against the stand-in server. */
public class EisObjJobsTest extends StandInTestBase
{
	@Test
	public void connectionStartsRegistersAndShutsDown() throws Exception
	{
		Events events = new Events();
		client.addConnListener(events);
		// These setters run before startUp, which connectedItem calls next.
		client.setClientName("other");
		client.setServerPort(server.getPort());
		// With '#' and '/' as separators, "light#switch/0" is parsed into the item name "switch".
		client.setRegistrator(new CBISRegistrationImpl('#', '/'));
		assertEquals("switch", connectedItem(client, "light#switch/0", null).getName());
		assertTrue(client.isRunning() && client.isConnected());
		assertTrue(events.has("connected=true,running=true"));
		// Once running, the port is fixed; setServerPort must throw IllegalStateException.
		try
		{
			client.setServerPort(1);
			fail("changed the port while running");
		}
		catch (IllegalStateException expected)
		{
		}
		// isRunning turns false before shutDown returns, but the connection event reporting both
		// false comes later and has to be awaited.
		client.shutDown();
		assertFalse(client.isRunning());
		events.awaitEvent("connected=false,running=false");
	}

	@Test
	public void serverDropReconnectsAndRegistersAgain() throws Exception
	{
		CEisObj item = connectedItem(client, "light:switch", null);
		// The port is kept so the new server listens where the client still points.
		int port = server.getPort();
		server.close();
		await(() -> !item.isRegistered() && !client.isConnected());
		// The test makes no call after restarting; the client reconnects and registers the item
		// again by itself.
		server = startServer(port);
		await(() -> item.isValid() && client.isConnected());
	}

	@Test
	public void aTelegramSplitOverTwoSegmentsIsReadWhole() throws Exception
	{
		// a relay that passes each telegram of the server in two parts, 20 ms apart
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Daemon threads do not keep the JVM alive after the test ends.
		daemon(() ->
		{
			// try-with-resources closes both sockets once the loop throws, for instance at end of
			// stream, which ends the relay.
			try (Socket toClient = relay.accept();
				Socket toServer = new Socket(InetAddress.getLoopbackAddress(), server.getPort()))
			{
				// Without Nagle's algorithm the two halves leave as separate segments instead of
				// being merged.
				toClient.setTcpNoDelay(true);
				// Bytes from client to server are copied unchanged, one at a time.
				daemon(() ->
				{
					InputStream in = toClient.getInputStream();
					for (int b; (b = in.read()) >= 0;)
						toServer.getOutputStream().write(b);
				});
				DataInputStream in = new DataInputStream(toServer.getInputStream());
				OutputStream out = toClient.getOutputStream();
				while (true)
				{
					// The first two header bytes give the body length big-endian, masked with 0xff
					// so they count as unsigned; for example 0x01 0x80 gives 384, not a negative
					// size.
					byte[] header = new byte[4];
					in.readFully(header);
					byte[] body = new byte[(header[0] & 0xff) << 8 | header[1] & 0xff];
					in.readFully(body);
					out.write(header);
					// An odd length such as 5 is sent as 2 bytes, then after the pause as 3.
					out.write(body, 0, body.length / 2);
					out.flush();
					Thread.sleep(20);
					out.write(body, body.length / 2, body.length - body.length / 2);
					out.flush();
				}
			}
		});
		// The client is pointed at the relay before connectedItem starts it.
		client.setServerPort(relay.getLocalPort());
		// The value only comes out right if the client joins the two halves into one telegram.
		assertEquals("21.50", connectedItem(client, "heating:setpoint", null).getData().toString());
		relay.close();
	}

	/**
	 * Runs call on a daemon thread and drops any exception it throws.
	 */
	private static void daemon(Call call)
	{
		Thread t = new Thread(() ->
		{
			try
			{
				call.run();
			}
			catch (Exception e)
			{
				// the relay ends with its connection
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void registryCountsReferencesAndReportsAddAndRemove() throws Exception
	{
		Events events = new Events();
		client.addRegListener(events);
		CEisObj item = client.addEisObj("light:switch");
		// Adding the same name again returns the same instance and counts a second reference.
		assertSame(item, client.addEisObj("light:switch"));
		assertSame(item, client.findEisObj("light:switch"));
		// Registering is refused before the client has started and accepted once the item is
		// registered.
		assertFalse(client.registerEisObj(item));
		client.startUp();
		await(() -> item.isRegistered());
		assertTrue(client.registerEisObj(item));
		CDirectObj direct = client.addDirectObj("bus");
		CGroupObj group = client.addGroupObj("light:1/0/1");
		assertSame(direct, client.findDirectObj("bus"));
		assertSame(group, client.findGroupObj("light:1/0/1"));
		await(() -> direct.isRegistered() && group.isRegistered());
		assertTrue(client.registerDirectObj(direct) && client.registerGroupObj(group));
		// The group object "light:1/0/1" also brings a registration "light" for its own direct
		// object, which is reported as added and later removed.
		assertTrue(events.has("added light:switch") && events.has("added light:1/0/1") && events.has("added light"));

		// The item was added twice, so the first removal only drops a reference: it stays findable
		// and no removed event fires. The second removal, by name, drops it.
		assertTrue(client.removeEisObj(item));
		assertSame(item, client.findEisObj("light:switch"));
		assertFalse(events.has("removed light:switch"));
		assertTrue(client.removeEisObj("light:switch"));
		assertNull(client.findEisObj("light:switch"));
		assertTrue(client.removeDirectObj("bus"));
		assertTrue(client.removeGroupObj(group));
		assertNull(client.findDirectObj("bus"));
		assertNull(client.findGroupObj("light:1/0/1"));
		assertNull(client.findDirectObj("light"));
		assertTrue(events.has("removed light:switch") && events.has("removed bus")
			&& events.has("removed light:1/0/1") && events.has("removed light"));
		// Removing a name that is no longer registered returns false.
		assertFalse(client.removeGroupObj("light:1/0/1"));
	}

	@Test
	public void configurationOfVersionTwoAndOneItems() throws Exception
	{
		Events events = new Events();
		// The ".2" suffix shows up as object number 2, and the name is "dimmer".
		CEisObj item = connectedItem(client, "light:dimmer.2", events);
		assertTrue(events.has("configuration"));
		assertEquals("dimmer", item.getName());
		assertEquals(2, item.getObjNr());
		assertEquals(CEisObj.DTYPE_1BYTE, item.getDataType());
		assertEquals(CEisObj.VERSION_CB02, item.getVersion());
		assertEquals(2, item.getSubObj());
		assertEquals(CEisObj.EIS2, item.getEisType());
		assertEquals(0, item.getChannel());
		assertEquals(0, item.getCondition());
		assertEquals(0, item.getEISCode());
		EIBGroupAddr[] groups = item.getGroupAddresses();
		assertEquals(2, groups.length);
		assertEquals(new EIBGroupAddr("1/0/3").shortValue(), groups[1].shortValue());
		assertTrue(item.getTimeStamp() instanceof Date);
		assertTrue(item.getStatusTimeStamp() instanceof Date);
		// 0x80 is the value the server configures for this item; it is not interpreted here.
		assertEquals(0x80, item.getApci());
		assertTrue((item.getFlags() & CBISItem.ITEM_FLAG_REG) != 0);
		assertTrue(item.isRegistered() && item.isValid() && item.isConnected() && item.isDataValid());

		// A version-1 item reports an EIS code but refuses getChannel with CBISEX_WRONG_VERSION.
		CEisObj legacy = client.addEisObj("legacy:lamp");
		await(() -> legacy.isValid());
		assertEquals(CEisObj.VERSION_CB01, legacy.getVersion());
		assertEquals("lamp", legacy.getName());
		assertEquals(CEisObj.EIS1, legacy.getEisType());
		assertEquals(10, legacy.getEISCode());
		assertEquals(Boolean.FALSE, legacy.getData());
		assertEquals(CBISException.CBISEX_WRONG_VERSION, code(() -> legacy.getChannel()));
	}

	@Test
	public void unknownItemEndsInRegistrationError() throws Exception
	{
		Events events = new Events();
		// The server does not know this item, so registration ends with ITEM_FLAG_REG_ERR, and
		// getters refuse with the unregistered code.
		CEisObj item = client.addEisObj("nowhere:thing");
		item.addListener(events);
		client.startUp();
		await(() -> (item.getFlags() & CBISItem.ITEM_FLAG_REG_ERR) != 0);
		assertFalse(item.isRegistered());
		assertEquals(CBISException.CBISEX_ITEM_FLAG_REG, code(() -> item.getName()));
	}

	@Test
	public void readSyncAndAsync() throws Exception
	{
		Events events = new Events();
		CEisObj item = connectedItem(client, "heating:setpoint", events);
		assertEquals("21.50", item.getData().toString());
		assertArrayEquals(item.getDataRaw(), item.getRawData());
		assertEquals(0x0c, item.getDataRaw()[0]);
		assertEquals("21.50", item.getValue().toString());
		assertEquals(0x33, item.getValueRaw()[1]);
		// With a user object the read returns null at once, and the value arrives later in the
		// hint's data field.
		assertNull(item.getValue("read"));
		events.awaitEvent("updateUI:read");
		assertEquals("21.50", events.hints.get(0).data.toString());
		assertNull(item.getValueRaw("raw"));
		events.awaitEvent("updateUI:raw");
	}

	@Test
	public void writeSyncAndAsyncNotifiesEveryRegistration() throws Exception
	{
		CEisObj item = connectedItem(client, "heating:setpoint", null);
		Events other = new Events();
		// A second client registers the same item, so a write from the first must reach it as a
		// notification.
		CEisObj otherItem = connectedItem(newClient(), "heating:setpoint", other);
		assertTrue(item.setValue(new EIBValue(22.5)));
		other.awaitEvent("notification");
		assertEquals("22.50", otherItem.getData().toString());
		await(() -> "22.50".equals(data(item)));

		Events events = new Events();
		item.addListener(events);
		// The other registration then reads "23", not "23.00", as asserted below.
		assertTrue(item.setValue(new EIBValue(23.0), "set"));
		events.awaitEvent("updateUI:set");
		assertTrue(events.hints.get(0).result);
		await(() -> "23".equals(data(otherItem)));
		// Writing this raw pair back restores the "21.50" that the item held at the start.
		assertTrue(item.setValueRaw(new int[] { 0x0c, 0x33 }));
		assertTrue(item.setValueRaw(new int[] { 0x0c, 0x33 }, "raw"));
		events.awaitEvent("updateUI:raw");
		assertEquals("21.50", item.getValue().toString());
	}

	@Test
	public void anAnswerForARemovedItemKeepsTheConnection() throws Exception
	{
		CEisObj setpoint = client.addEisObj("heating:setpoint");
		// The listener belongs to "light:switch". On a notification it starts an asynchronous
		// write and removes the item before that write's answer has been read.
		Events events = new Events()
		{
			public void OnEisObjNotification(CEisObj s)
			{
				try
				{
					s.setValue(Boolean.TRUE, "late");
				}
				catch (CBISException e)
				{
					throw new AssertionError(e);
				}
				client.removeEisObj(s);	// before the answer to the call above is read
				list.add("removed");
			}
		};
		CEisObj item = connectedItem(client, "light:switch", events);
		await(() -> setpoint.isValid());
		// The request triggers the notification that runs the listener above.
		assertTrue(item.requestValue());
		events.awaitEvent("removed");
		// A synchronous call that still succeeds shows the late answer did not break the
		// connection.
		assertTrue(setpoint.setValue(new EIBValue(22.5)));
	}

	@Test
	public void timeTextAndCounterItemsTakeTheirValues() throws Exception
	{
		CEisObj time = connectedItem(client, "clock:time", null);
		// The time item's data is an int[]; one field is changed and written back, and the raw
		// value shows the change at the same index.
		int[] raw = (int[]) time.getData();
		raw[1] = 45;
		assertTrue(time.setValue(raw));
		assertEquals(45, time.getValueRaw()[1]);
		CEisObj text = client.addEisObj("display:text");
		CEisObj counter = client.addEisObj("meter:counter");
		await(() -> text.isValid() && counter.isValid());
		// Only the start is compared, as the returned text may carry more characters after it.
		assertTrue(text.getData().toString().startsWith("Hello"));
		assertTrue(text.setValue("Bye"));
		assertTrue(text.getValue().toString().startsWith("Bye"));
		assertTrue(counter.setValue(Integer.valueOf(65535)));
		assertEquals(65535, counter.getValue());
	}

	@Test
	public void requestAndAcknowledgeSyncAndAsync() throws Exception
	{
		Events events = new Events();
		CEisObj item = connectedItem(client, "light:switch", events);
		assertTrue(item.requestValue());
		events.awaitEvent("notification");
		assertTrue(item.requestValue("request"));
		events.awaitEvent("updateUI:request");
		// Data is unacknowledged after a request until ackData; the acknowledgement also fires a
		// status event.
		assertFalse(item.isDataAcked());
		assertTrue(item.ackData());
		await(() -> item.isDataAcked());
		assertTrue(events.has("status"));
		assertTrue(item.ackData("ack"));
		events.awaitEvent("updateUI:ack");
	}

	@Test
	public void serverUpdateAndEnd() throws Exception
	{
		Events events = new Events();
		CEisObj item = connectedItem(client, "light:switch", events);
		// Cleared so the configuration awaited next is the one caused by server.update, not the
		// one from registration.
		events.list.clear();
		server.update("light:switch");
		events.awaitEvent("configuration");
		assertTrue(item.isValid());
		// Ending the item on the server side unregisters it and reports a status event.
		server.end("light:switch");
		events.awaitEvent("status");
		assertFalse(item.isRegistered());
	}

	@Test
	public void syncTimeOutStaysWithinBounds()
	{
		// Values are clamped: -5 becomes 0 and 40000 becomes 30000. The old value is restored so
		// the shared client is unaffected.
		long before = client.getSyncTimeOut();
		client.setSyncTimeOut(-5);
		assertEquals(0, client.getSyncTimeOut());
		client.setSyncTimeOut(40000);
		assertEquals(30000, client.getSyncTimeOut());
		client.setSyncTimeOut(before);
	}

	/**
	 * Gives "null" as text when getData returns null, but a real null when it throws, for use in
	 * await conditions.
	 */
	static String data(CEisObj item)
	{
		try
		{
			return String.valueOf(item.getData());
		}
		catch (CBISException e)
		{
			return null;
		}
	}

	/**
	 * Like Runnable, but the body may throw checked exceptions.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	/** The number of the CBISException text that the call throws; -1 for a text of its own. */
	static int code(Call call)
	{
		// Any other exception, or none at all, fails the test.
		try
		{
			call.run();
		}
		catch (CBISException e)
		{
			return java.util.Arrays.asList(CBISException.ex_text).indexOf(e.getMessage());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("no CBISException");
	}
}
