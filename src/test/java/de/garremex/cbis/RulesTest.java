/*
 * Runs without a server: it calls the conversion routines of CEisObj and CGroupObj directly and
 * sets item flag fields by hand. With these it checks which CBISException code each getter or call
 * raises, how time stamps report errors, that a listener can remove itself during dispatch, and
 * that out-of-range arguments are refused. eisRoundTrip and groupRoundTrip encode a value and
 * decode it again, so each assertion states that one EIS type or data type converts without loss.
 * code comes from EisObjJobsTest.
 */
package de.garremex.cbis;

import static de.garremex.cbis.EisObjJobsTest.code;
import static de.garremex.cbis.ValueTypesTest.assertThrows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: conversions, exception codes, time stamps and listener dispatch. */
public class RulesTest
{
	/**
	 * Encodes with __unmapData for VERSION_CB02, then decodes the result with __mapData using the
	 * same type, sub-object and parameter.
	 */
	private static Object eisRoundTrip(Object value, int eisType, int subObj, int param) throws CBISException
	{
		return CEisObj.__mapData(CEisObj.__unmapData(value, CEisObj.VERSION_CB02, eisType, subObj, param), eisType, subObj, param);
	}

	@Test
	public void eisEncodingAndDecodingPerType() throws Exception
	{
		assertEquals(Boolean.TRUE, eisRoundTrip(Boolean.TRUE, 1, 0, 0));
		assertEquals(Boolean.TRUE, eisRoundTrip(Boolean.TRUE, 2, 0, 0));
		// Within EIS 2 the sub-object picks the value form: 0 a Boolean, 1 a dimming control, 2 a
		// Short, 3 an int[] of time fields.
		assertEquals("Increasing-3", eisRoundTrip(new EIBDimmingControl(true, 3), 2, 1, 0).toString());
		assertEquals(Short.valueOf((short) 200), eisRoundTrip(Short.valueOf((short) 200), 2, 2, 0));
		int[] time = { 12, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(time, (int[]) eisRoundTrip(time, 2, 3, 0));
		assertArrayEquals(time, (int[]) eisRoundTrip(time, 3, 0, 0));
		assertArrayEquals(time, (int[]) eisRoundTrip(time, 4, 0, 0));
		assertEquals("21.50", eisRoundTrip(new EIBValue(21.5), 5, 0, 0).toString());
		assertEquals(Short.valueOf((short) 100), eisRoundTrip(Short.valueOf((short) 100), 6, 0, 0));
		assertEquals(Boolean.TRUE, eisRoundTrip(Boolean.TRUE, 7, 0, 0));
		assertEquals("E=trueC=true", eisRoundTrip(new EISPriorityControl(true, true), 8, 1, 0).toString());
		assertEquals(Float.valueOf(1.5f), eisRoundTrip(Float.valueOf(1.5f), 9, 0, 0));
		// For EIS 10, 11 and 14 the parameter picks the value class; for example, 10000 keeps
		// Integer 65535 and 10001 keeps Short -2.
		assertEquals(Integer.valueOf(65535), eisRoundTrip(Integer.valueOf(65535), 10, 0, 10000));
		assertEquals(Short.valueOf((short) -2), eisRoundTrip(Short.valueOf((short) -2), 10, 0, 10001));
		assertEquals(Long.valueOf(4294967295L), eisRoundTrip(Long.valueOf(4294967295L), 11, 0, 11000));
		assertEquals(Integer.valueOf(-5), eisRoundTrip(Integer.valueOf(-5), 11, 0, 11001));
		String access = "1-2-3-4-5-6|7|E=falseP=trueD=falseC=true";
		assertEquals(access, eisRoundTrip(new EIBAccess(access), 12, 0, 0).toString());
		assertEquals(Short.valueOf((short) 200), eisRoundTrip(Short.valueOf((short) 200), 14, 0, 14000));
		assertEquals(Byte.valueOf((byte) -3), eisRoundTrip(Byte.valueOf((byte) -3), 14, 0, 14001));
		assertEquals("Hi", eisRoundTrip("Hi", 15, 0, 0));
		// Encoding refuses version CB01 with CBISEX_WRONG_VERSION.
		assertEquals(CBISException.CBISEX_WRONG_VERSION,
			code(() -> CEisObj.__unmapData(Short.valueOf((short) 1), CEisObj.VERSION_CB01, 1, 0, 0)));
		// A Float for EIS 10 is refused with a message outside ex_text, so code returns -1.
		assertEquals(-1, code(() -> CEisObj.__unmapData(Float.valueOf(1), 2, 10, 0, 10000)));
	}

	private static Object groupRoundTrip(int dataType, Object value) throws CBISException
	{
		// The data type is first normalised with _normConnex; the value is encoded with
		// _umapConnex and decoded with _mapConnex.
		return CGroupObj._mapConnex(CGroupObj._normConnex(dataType), CGroupObj._umapConnex(dataType, value));
	}

	@Test
	public void groupConversionPerDataType() throws Exception
	{
		assertEquals(Short.valueOf((short) 200), groupRoundTrip(CGroupObj.DT_UI1, Short.valueOf((short) 200)));
		assertEquals(Integer.valueOf(65535), groupRoundTrip(CGroupObj.DT_UI2, Integer.valueOf(65535)));
		assertEquals(Long.valueOf(4294967295L), groupRoundTrip(CGroupObj.DT_UI4, Long.valueOf(4294967295L)));
		assertEquals(Byte.valueOf((byte) -3), groupRoundTrip(CGroupObj.DT_I1, Byte.valueOf((byte) -3)));
		assertEquals(Short.valueOf((short) -2), groupRoundTrip(CGroupObj.DT_I2, Short.valueOf((short) -2)));
		assertEquals(Integer.valueOf(-5), groupRoundTrip(CGroupObj.DT_I4, Integer.valueOf(-5)));
		assertEquals(Float.valueOf(1.5f), groupRoundTrip(CGroupObj.DT_R4, Float.valueOf(1.5f)));
		assertEquals(Boolean.TRUE, groupRoundTrip(CGroupObj.DT_BOOL, Boolean.TRUE));
		assertEquals("Decreasing-2", groupRoundTrip(CGroupObj.DT_EIBDIMMINGCONTROL, new EIBDimmingControl(false, 2)).toString());
		assertArrayEquals(new int[] { 12, 30, 0 }, (int[]) groupRoundTrip(CGroupObj.DT_EIBTIME, new int[] { 12, 30, 0 }));
		assertArrayEquals(new int[] { 24, 12, 26 }, (int[]) groupRoundTrip(CGroupObj.DT_EIBDATE, new int[] { 24, 12, 26 }));
		assertEquals("21.50", groupRoundTrip(CGroupObj.DT_EIBVALUE, new EIBValue(21.5)).toString());
		String access = "1-2-3-4-5-6|7|E=falseP=trueD=falseC=true";
		assertEquals(access, groupRoundTrip(CGroupObj.DT_EIBACCESS, new EIBAccess(access)).toString());
		assertEquals("E=falseC=true", groupRoundTrip(CGroupObj.DT_EISPRIORITYCONTROL, new EISPriorityControl(false, true)).toString());
		// Only the start is compared, since the decoded text may carry more characters.
		assertTrue(groupRoundTrip(CGroupObj.DT_STRING, "Hi").toString().startsWith("Hi"));
		// An unknown data type such as 12345 falls back to DT_NONE.
		assertEquals(CGroupObj.DT_NONE, CGroupObj._normConnex(12345));
		int[] raw = { 1, 2 };
		// assertEquals on arrays compares identity, so DT_NONE returns the very array it was
		// given.
		assertEquals(raw, CGroupObj._mapConnex(CGroupObj.DT_NONE, raw));
		// A String for DT_BOOL, and a raw array passed as DT_BOOL payload, are both refused with
		// messages outside ex_text.
		assertEquals(-1, code(() -> CGroupObj._umapConnex(CGroupObj.DT_BOOL, "on")));
		assertEquals(-1, code(() -> CGroupObj._mapConnex(CGroupObj.DT_BOOL, raw)));
	}

	@Test
	public void exceptionCodesOfGettersAndCalls() throws Exception
	{
		// The checks run in a fixed order. A bare item fails on registration first, then on the
		// valid flag; once valid, getData fails on data validity and requestValue on the
		// connection.
		CEisObj item = new CEisObj(new CBISRegistrationImpl(), "a:b");
		assertEquals(CBISException.CBISEX_ITEM_FLAG_REG, code(() -> item.getName()));
		item.m_flagsReg = CBISItem.ITEM_FLAG_REG;
		assertEquals(CBISException.CBISEX_IC_FLAG_VALID, code(() -> item.getName()));
		item.m_flags = CEisObj.IC_FLAG_VALID;
		assertEquals(CBISException.CBISEX_IC_FLAG_DATA_VALID, code(() -> item.getData()));
		assertEquals(CBISException.CBISEX_IC_FLAG_CONNECTED, code(() -> item.requestValue()));

		CDirectObj direct = new CDirectObj("dev");
		direct.m_flagsReg = CBISItem.ITEM_FLAG_REG;
		// A direct object is refused with CBISEX_IC_FLAG_LLPT until 0x800 is in its flags; after
		// that, writeRequest fails on the connection check instead.
		assertEquals(CBISException.CBISEX_IC_FLAG_LLPT, code(() -> direct.getGroupAddr()));
		direct.m_flags = 0x800;
		assertEquals(CBISException.CBISEX_IC_FLAG_CONNECTED,
			code(() -> direct.writeRequest(3, 6, new EIBGroupAddr(1), Integer.valueOf(1))));
		direct.m_flags = 0x800 | 1;
		// With an L_DATA_INDICATION in m_rawData[1], getConfirmError throws CBISEX_CONFIRMATION.
		direct.m_rawData[1] = CDirectObj.L_DATA_INDICATION;
		assertEquals(CBISException.CBISEX_CONFIRMATION, code(() -> direct.getConfirmError()));
	}

	@Test
	public void timeStampsWithBothBitsReportAnError() throws Exception
	{
		CEisObj item = new CEisObj(new CBISRegistrationImpl(), "a:b");
		item.m_flagsReg = CBISItem.ITEM_FLAG_REG;
		item.m_nVersion = CEisObj.VERSION_CB02;
		// With both time stamp bits and IC_FLAG_TIME_ERROR set, both getters return the text
		// "Error" instead of a Date.
		item.m_flags = CEisObj.IC_FLAG_VALID | CEisObj.IC_FLAG_DATA_TS_VALID | CEisObj.IC_FLAG_DATA_TS_STATUS_VALID
			| CEisObj.IC_FLAG_TIME_ERROR;
		assertEquals("Error", item.getTimeStamp());
		assertEquals("Error", item.getStatusTimeStamp());
		item.m_flags &= ~CEisObj.IC_FLAG_TIME_UTC;
		// With IC_FLAG_TIME_UTC cleared, the same item returns Long 0 instead.
		assertEquals(Long.valueOf(0), item.getTimeStamp());

		// The client is never started, so the group object and its m_directObj are driven only
		// through their fields and updateData.
		CGroupObj group = new CBISClient(InetAddress.getLoopbackAddress(), 1).addGroupObj("dev:1/0/1");
		CDirectObj direct = group.m_directObj;
		direct.m_flagsReg = CBISItem.ITEM_FLAG_REG;
		direct.m_flags = 0x800 | 1 | 0xc0;
		assertEquals("Error", direct.getTimeStamp());
		int[] frame = new int[30];
		frame[9] = 0x80;
		group.updateData(frame, 0xc8, 0);
		assertEquals("Error", group.getTimeStamp());
	}

	@Test
	public void aListenerMayRemoveItselfWhileNotified()
	{
		// The first listener removes itself during dispatch. The second must still be called
		// exactly once, with no exception from the list being changed.
		CDirectObj direct = new CDirectObj("dev");
		List<String> heard = new ArrayList<String>();
		direct.addListener(new StandInTestBase.Events()
		{
			public void onIndication(CDirectObj s)
			{
				direct.removeListener(this);
			}
		});
		direct.addListener(new StandInTestBase.Events()
		{
			public void onIndication(CDirectObj s)
			{
				heard.add("indication");
			}
		});
		direct.fireEvent(CDirectObj.EVENT_INDICATION);
		assertEquals(1, heard.size());
	}

	@Test
	public void harmlessMistakesAreRefused() throws Exception
	{
		CEisObj item = new CEisObj(new CBISRegistrationImpl(), "a:b");
		item.m_nVersion = CEisObj.VERSION_CB02;
		item.m_nEisType = CEisObj.EIS5;
		// The first refusal happens before any flag is set, and only then is the item made
		// registered and connected.
		assertEquals(-1, code(() -> item.setValue("warm")));
		item.m_flagsReg = CBISItem.ITEM_FLAG_REG;
		item.m_flags = CEisObj.IC_FLAG_CONNECTED;
		item.m_nDataType = CEisObj.DTYPE_4BIT;
		assertThrows(() -> setRaw(item, new int[] { 16 }));
		item.m_nEisType = CEisObj.EIS13;
		assertEquals(-1, code(() -> item.setValue(Short.valueOf((short) 65))));

		CBISClient client = new CBISClient(InetAddress.getLoopbackAddress(), 1);
		// Group "1/9/1" is refused. So are priority 4 and routing count 8, while 3 and 6 pass in
		// the other tests, as are the payloads Integer 64 and int[15].
		assertThrows(() -> client.addGroupObj("dev:1/9/1"));
		CGroupObj group = client.addGroupObj("dev:1/0/1");
		assertThrows(() -> group.setSendPriority(4));
		assertThrows(() -> group.setSendRoutingCount(8));
		assertThrows(() -> write(group.m_directObj, 4, 6, Integer.valueOf(1)));
		assertThrows(() -> write(group.m_directObj, 3, 8, Integer.valueOf(1)));
		assertThrows(() -> write(group.m_directObj, 3, 6, Integer.valueOf(64)));
		assertThrows(() -> write(group.m_directObj, 3, 6, new int[15]));
	}

	/**
	 * Rethrows CBISException as AssertionError so the call can sit in a lambda without a checked
	 * exception.
	 */
	private static void setRaw(CEisObj item, int[] raw)
	{
		try
		{
			item.setValueRaw(raw);
		}
		catch (CBISException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes to group address 1 and rethrows CBISException as AssertionError, like setRaw.
	 */
	private static void write(CDirectObj direct, int priority, int routingCount, Object data)
	{
		try
		{
			direct.writeRequest(priority, routingCount, new EIBGroupAddr(1), data);
		}
		catch (CBISException e)
		{
			throw new AssertionError(e);
		}
	}
}
