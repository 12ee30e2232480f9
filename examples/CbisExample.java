/*
 * Connects a CBISClient to the host and port given on the command line and registers one EIS item
 * and one group object set to DT_BOOL. Every listener callback is printed as it arrives. The main
 * thread then runs synchronous and asynchronous reads and writes, removes both items and shuts the
 * client down. Calls that pass a text as user object return at once, and their outcome comes later
 * through the UpdateUI callbacks, whose hint carries that text and a result flag. The process
 * exits with status 1 if the item and the group object are not ready in time.
 */
import java.net.InetAddress;

import de.garremex.cbis.CBISClient;
import de.garremex.cbis.CBISClientConnListener;
import de.garremex.cbis.CBISClientRegListener;
import de.garremex.cbis.CBISItem;
import de.garremex.cbis.CEisObj;
import de.garremex.cbis.CEisObjListener;
import de.garremex.cbis.CGroupObj;
import de.garremex.cbis.CGroupObjListener;
import de.garremex.cbis.CHint;
import de.garremex.cbis.EIBValue;

/**
 * The library's example: connects to a server, works with one EIS item and one group object.
 * Run: java -cp target/classes examples/CbisExample.java HOST PORT
 */
public class CbisExample
{
	public static void main(String[] args) throws Exception
	{
		// args[0] is resolved as a host name and args[1] is parsed as the port, so missing
		// arguments end in an ArrayIndexOutOfBoundsException and a non-numeric port ends in a
		// NumberFormatException before anything connects.
		CBISClient client = new CBISClient(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), "example");
		client.useSynchronisation = true;
		client.addConnListener(new CBISClientConnListener()
		{
			public void onConnectEvent(CBISClient c)
			{
				System.out.println("connection: connected=" + c.isConnected() + " running=" + c.isRunning());
			}
		});
		client.addRegListener(new CBISClientRegListener()
		{
			public void onRegistrationAdded(CBISItem item)
			{
				System.out.println("added " + item.getRegistrationString());
			}

			public void onRegistrationRemoved(CBISItem item)
			{
				System.out.println("removed " + item.getRegistrationString());
			}
		});

		CEisObj setpoint = client.addEisObj("heating:setpoint");
		setpoint.addListener(new CEisObjListener()
		{
			public void OnEisObjNotification(CEisObj sender)
			{
				System.out.println("notification: " + data(sender));
			}

			public void OnEisObjStatus(CEisObj sender)
			{
				System.out.println("status: registered=" + sender.isRegistered() + " connected=" + sender.isConnected());
			}

			public void OnEisObjConfiguration(CEisObj sender)
			{
				System.out.println("configuration of " + sender.getRegistrationString());
			}

			public void OnEisObjUpdateUI(CEisObj sender, CHint hint)
			{
				// userObj is the object passed to the asynchronous call, such as "async set"
				// below, and result is that job's outcome flag.
				System.out.println("update UI for " + hint.userObj + ": result=" + hint.result);
			}
		});

		CGroupObj lamp = client.addGroupObj("light:1/0/1");
		// With DT_BOOL the group payload is converted to and from Boolean, which is why
		// writeRequest below takes Boolean.TRUE and getData yields a Boolean.
		lamp.setDataType(CGroupObj.DT_BOOL);
		lamp.addListener(new CGroupObjListener()
		{
			public void onIndication(CGroupObj g)
			{
				System.out.println("group indication: " + data(g));
			}

			public void onConfirm(CGroupObj g)
			{
				System.out.println("group confirmation: " + data(g));
			}

			public void onConfiguration(CGroupObj g)
			{
				System.out.println("group configuration: direct mode=" + g.isDirectMode());
			}

			public void onStatus(CGroupObj g)
			{
				System.out.println("group status: connected=" + g.isConnected());
			}

			public void onUpdateUI(CGroupObj g, CHint hint)
			{
				System.out.println("group update UI for " + hint.userObj + ": result=" + hint.result);
			}
		});

		// startUp returns before the connection is made, so readiness has to be polled afterwards.
		client.startUp();
		// Polls at most 50 times at 100 ms, about five seconds, and leaves early once the item is
		// valid and the group object is connected.
		for (int i = 0; i < 50 && !(setpoint.isValid() && lamp.isConnected()); i++)
			Thread.sleep(100);
		// The loop can also end by running out of rounds, so readiness is checked again here.
		if (!setpoint.isValid() || !lamp.isConnected())
		{
			System.err.println("could not connect to " + args[0] + ":" + args[1]);
			client.shutDown();
			System.exit(1);
		}

		// getData and the other getters throw CBISException while their flags are not set, and
		// main lets that propagate.
		System.out.println("item " + setpoint.getName() + ": EIS" + setpoint.getEisType() + ", group "
			+ setpoint.getGroupAddresses()[0] + ", value " + setpoint.getData());
		// The synchronous form waits for the server and returns success as a boolean.
		System.out.println("set 22.5: " + setpoint.setValue(new EIBValue(22.5)));
		// The form with a user object does not wait, so the 300 ms pause gives the answer time to
		// arrive before the value is read back.
		setpoint.setValue(new EIBValue(23), "async set");
		Thread.sleep(300);
		System.out.println("value read back: " + setpoint.getValue());

		// The printed boolean only tells whether the request was sent, and the outcome arrives
		// later in onUpdateUI with "async write".
		System.out.println("group write: " + lamp.writeRequest(Boolean.TRUE, "async write"));
		Thread.sleep(300);
		// Without a user object the read returns only a boolean, and the value itself arrives as a
		// group indication.
		System.out.println("group read: " + lamp.readRequest());
		Thread.sleep(300);
		System.out.println("group value: " + lamp.getData());

		client.removeEisObj(setpoint);
		client.removeGroupObj(lamp);
		client.shutDown();
		System.exit(0);
	}

	/**
	 * Returns getData of either item kind, or the exception's message when the data is not valid.
	 * Any other argument type would raise a ClassCastException, which is caught in the same way.
	 */
	private static Object data(Object item)
	{
		try
		{
			return item instanceof CEisObj ? ((CEisObj) item).getData() : ((CGroupObj) item).getData();
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}
}
