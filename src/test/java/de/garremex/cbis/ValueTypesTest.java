/*
 * Each value type is turned from text into an object, then into raw form and back, checking the
 * expected numbers. Malformed text must raise IllegalArgumentException through the local
 * assertThrows helper. Registration strings are split with default and custom separators.
 */
package de.garremex.cbis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The value types and registration strings, text to object to raw and back. */
public class ValueTypesTest
{
	@Test
	public void groupAddrTwoAndThreeLevels()
	{
		// Three levels pack as main << 11 | middle << 8 | sub, so 2048 + 512 + 3 = 2563. Two
		// levels pack as main << 11 | rest, so "1/100" gives 2048 + 100 = 2148.
		EIBGroupAddr three = new EIBGroupAddr("1/2/3");
		assertEquals(2563, three.shortValue());
		assertEquals("1/2/3", new EIBGroupAddr(1, 2, 3).toString());
		EIBGroupAddr two = new EIBGroupAddr("1/100");
		assertEquals(2148, two.shortValue());
		assertEquals("1/100", new EIBGroupAddr(two.shortValue()).toString());
		assertEquals(2148, new EIBGroupAddr(1, 100).shortValue());
		// Main group 16 would shift to 32768, past 15 bits, so it must be refused.
		assertThrows(() -> new EIBGroupAddr("16/1"));
	}

	@Test
	public void physicalAddr()
	{
		EIBPhysicalAddr addr = new EIBPhysicalAddr("1.1.5");
		// Area and line take one nibble each above the device byte: 0x1000 + 0x100 + 5.
		assertEquals(0x1105, addr.intValue());
		assertEquals("1.1.5", new EIBPhysicalAddr(addr.intValue()).toString());
		assertThrows(() -> new EIBPhysicalAddr("1.1"));
	}

	@Test
	public void valueTextRawAndBack()
	{
		EIBValue value = new EIBValue("21.5");
		int[] raw = value.getRaw();
		// 21.5 is 2150 hundredths; one halving gives mantissa 1075 (0x433) with exponent 1, so the
		// high byte is 0x08 | 0x04 = 12 and the low byte is 0x33 = 51.
		assertEquals(12, raw[0]);
		assertEquals(51, raw[1]);
		assertEquals("21.50", new EIBValue(raw).toString());
		assertEquals("2.10", new EIBValue("2.100").toString());
		assertEquals("2.01", new EIBValue("2.010").toString());
		assertEquals(21.5f, new EIBValue(21.5).toFloat(), 0.001f);
		assertThrows(() -> new EIBValue("abc"));
	}

	@Test
	public void valueArithmeticKeepsHundredths()
	{
		assertEquals("3.50", new EIBValue(1.5).add(new EIBValue(2.0)).toString());
		assertEquals("1.50", new EIBValue(3.0).subtract(new EIBValue(1.5)).toString());
		// Whole products and quotients are expected without decimals, while sums and differences
		// keep two.
		assertEquals("3", new EIBValue(1.5).multiply(new EIBValue(2.0)).toString());
		assertEquals("2", new EIBValue(3.0).divide(new EIBValue(1.5)).toString());
		assertThrows(() -> new EIBValue(600000.0).multiply(new EIBValue(600000.0)));
	}

	@Test
	public void dimmingControl()
	{
		EIBDimmingControl dim = new EIBDimmingControl("Increasing-3");
		// 0x0B is 0x08 for increasing plus step 3.
		assertEquals(0x0B, dim.getRaw());
		assertEquals("Increasing-3", new EIBDimmingControl(dim.getRaw()).toString());
		assertThrows(() -> new EIBDimmingControl("Up-3"));
	}

	@Test
	public void priorityControl()
	{
		EISPriorityControl prio = new EISPriorityControl("E=trueC=false");
		assertEquals(1, prio.getRaw()[0]);
		assertEquals("E=trueC=false", new EISPriorityControl(prio.getRaw()).toString());
		assertThrows(() -> new EISPriorityControl("X=true"));
	}

	@Test
	public void access()
	{
		String text = "1-2-3-4-5-6|7|E=falseP=trueD=falseC=true";
		EIBAccess access = new EIBAccess(text);
		// The six digits pack two per byte as nibbles; only the first four raw bytes are compared.
		assertArrayEquals(new int[] { 0x12, 0x34, 0x56, 0x57 },
			java.util.Arrays.copyOf(access.getRaw(), 4));
		assertEquals(text, new EIBAccess(access.getRaw()).toString());
		assertThrows(() -> new EIBAccess("12-2-3-4-5-6|7|E=falseP=trueD=falseC=true"));
	}

	@Test
	public void registrationStrings()
	{
		CBISRegistration reg = new CBISRegistrationImpl();
		assertEquals("dev", reg.getDevice("dev:item.3"));
		assertEquals("item", reg.getItem("dev:item.3"));
		assertEquals(3, reg.getSubObject("dev:item.3"));
		CBISRegistration custom = new CBISRegistrationImpl('#', '/');
		assertEquals("dev", custom.getDevice("dev#a.b/4"));
		// With '#' and '/' as separators, the dot stays inside the item name.
		assertEquals("a.b", custom.getItem("dev#a.b/4"));
		assertEquals(4, custom.getSubObject("dev#a.b/4"));
	}

	/**
	 * Only IllegalArgumentException passes; no exception fails with AssertionError, and any other
	 * exception propagates and fails the test.
	 */
	static void assertThrows(Runnable r)
	{
		try
		{
			r.run();
		}
		catch (IllegalArgumentException expected)
		{
			return;
		}
		throw new AssertionError("no IllegalArgumentException");
	}
}
