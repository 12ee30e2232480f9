/*
 * Shared fixture for the server-based tests. Before each test it starts a StandInServer on a free
 * port, reading stubs/standin/items.txt, and creates one client for it. After each test it shuts
 * down every client made through newClient and closes the current server. await polls a condition
 * every 20 ms for up to 15 s and fails with a message otherwise. Events implements every listener
 * interface and records each callback as a line of text, so tests can wait for an event or look it
 * up by name.
 */
package de.garremex.cbis;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** Starts the stand-in server of stubs/ in-process on a free port, and one client for it. */
public abstract class StandInTestBase
{
	/**
	 * A test may close and replace the server; stopServer closes whichever one is current.
	 */
	protected StandInServer server;
	protected CBISClient client;
	/**
	 * Every client made by newClient, so all of them are shut down after the test.
	 */
	private final List<CBISClient> clients = new ArrayList<CBISClient>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets a free port be chosen, and clients learn it through getPort.
		server = startServer(0);
		client = newClient();
	}

	protected static StandInServer startServer(int port) throws Exception
	{
		// The path is relative, so it is resolved against the working directory of the test run.
		StandInServer s = new StandInServer(port, Paths.get("stubs/standin/items.txt"));
		s.start();
		return s;
	}

	@After
	public void stopServer() throws Exception
	{
		// Clients go down before the server closes.
		for (CBISClient c : clients)
			c.shutDown();
		server.close();
	}

	protected CBISClient newClient()
	{
		CBISClient c = new CBISClient(InetAddress.getLoopbackAddress(), server.getPort(), "test");
		c.useSynchronisation = true;
		clients.add(c);
		return c;
	}

	/** A started client with one EIS item, once the item is valid. */
	protected CEisObj connectedItem(CBISClient c, String name, CEisObjListener l)
	{
		CEisObj item = c.addEisObj(name);
		if (l != null)
			item.addListener(l);
		c.startUp();
		// Listener registration happens before startUp, so the listener sees the item's first
		// events.
		await(() -> item.isValid());
		return item;
	}

	protected static void await(BooleanSupplier condition)
	{
		await(condition, "condition not met in time");
	}

	protected static void await(BooleanSupplier condition, String message)
	{
		// The condition is checked before any sleep, so one already true returns at once; once 15
		// s have passed, assertTrue fails with the message.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue(message, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Records the events of items as text, with the hint's user object where there is one. */
	protected static class Events implements CEisObjListener, CDirectObjListener, CGroupObjListener,
		CBISClientConnListener, CBISClientRegListener
	{
		/**
		 * Callbacks are recorded from client threads while the test thread reads, so the lists
		 * have to be thread-safe.
		 */
		final List<String> list = new java.util.concurrent.CopyOnWriteArrayList<String>();
		final List<CHint> hints = new java.util.concurrent.CopyOnWriteArrayList<CHint>();

		boolean has(String event)
		{
			return list.contains(event);
		}

		void awaitEvent(String event)
		{
			// The failure message includes the whole list to show what did arrive.
			await(() -> has(event), event + " not in " + list);
		}

		/**
		 * Stores the hint and records, for example, "updateUI:set"; a null user object gives
		 * "updateUI:null".
		 */
		private void hint(String event, CHint hint)
		{
			hints.add(hint);
			list.add(event + ":" + hint.userObj);
		}

		public void OnEisObjNotification(CEisObj s) { list.add("notification"); }
		public void OnEisObjStatus(CEisObj s) { list.add("status"); }
		public void OnEisObjConfiguration(CEisObj s) { list.add("configuration"); }
		public void OnEisObjUpdateUI(CEisObj s, CHint h) { hint("updateUI", h); }
		public void onIndication(CDirectObj s) { list.add("indication"); }
		public void onConfirm(CDirectObj s) { list.add("confirm"); }
		public void onConfiguration(CDirectObj s) { list.add("configuration"); }
		public void onStatus(CDirectObj s) { list.add("status"); }
		public void onUpdateUI(CDirectObj s, CHint h) { hint("updateUI", h); }
		public void onIndication(CGroupObj s) { list.add("indication"); }
		public void onConfirm(CGroupObj s) { list.add("confirm"); }
		public void onConfiguration(CGroupObj s) { list.add("configuration"); }
		public void onStatus(CGroupObj s) { list.add("status"); }
		public void onUpdateUI(CGroupObj s, CHint h) { hint("updateUI", h); }
		/**
		 * Records, for example, "connected=true,running=true".
		 */
		public void onConnectEvent(CBISClient c) { list.add("connected=" + c.isConnected() + ",running=" + c.isRunning()); }
		public void onRegistrationAdded(CBISItem i) { list.add("added " + i.getRegistrationString()); }
		public void onRegistrationRemoved(CBISItem i) { list.add("removed " + i.getRegistrationString()); }
	}
}
