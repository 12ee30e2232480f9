/*
 * Holds a physical address as area.line.device in the low 16 bits of an int, using 4, 4 and 8
 * bits. For example, 1.1.5 becomes (1<<12)|(1<<8)|5 = 4357. The string constructor rejects 0.0.0,
 * while the int constructor accepts 0.
 */
package de.garremex.cbis;

import java.util.StringTokenizer;

public class EIBPhysicalAddr {
	private static final String m_strClass = "EIBPhysicalAddr.";
	private int m_physicalAddr;

public EIBPhysicalAddr(int physicalAddr) {
	if ((physicalAddr > 0xFFFF) || (physicalAddr < 0) ) {
		throw new IllegalArgumentException(m_strClass + "EIBPhysicalAddr");
	}
	m_physicalAddr = physicalAddr;
}

public EIBPhysicalAddr(int area, int line, int device) {
	if ( (15 < area) || (area < 0) ||
	     (15 < line) || (line < 0) ||
	     (255 < device) || (device < 0) ) {
		throw new IllegalArgumentException(m_strClass + "EIBPhysicalAddr");
	}
	m_physicalAddr = (area << 12) | (line << 8) | (device);
}

//@ matches EIBPhysicalAddr.toString
public EIBPhysicalAddr(String physicalAddr) {
	short[] help = new short[3];
	StringTokenizer st = new StringTokenizer(physicalAddr, ".");
	int counter = 0;
	if (st.countTokens() != 3) {
		throw new IllegalArgumentException(m_strClass + "EIBPhysicalAddr");
	}
	while (st.hasMoreTokens()) {
		// A non-numeric part throws NumberFormatException directly, unlike the range errors below.
		help[counter++] = Short.parseShort(st.nextToken());
	}
	if ( (counter != 3) ||(help[0] > 0xF) || (help[0] < 0) ||
	     (help[1] > 0xF) || (help[1] < 0) || (help[2] > 0xFF) || (help[2] < 0)) {
		throw new IllegalArgumentException(m_strClass + "EIBPhysicalAddr");
	}
	m_physicalAddr = (help[0] << 12);
	m_physicalAddr |= (help[1] << 8);
	m_physicalAddr |= (help[2]);
	if (m_physicalAddr == 0) {
		throw new IllegalArgumentException(m_strClass + "EIBPhysicalAddr");
	}
}

public String toString() {
	return ((new Short((short)((m_physicalAddr >> 12) & 0xF)).toString()) +
		    "." +
		    (new Short((short)((m_physicalAddr >> 8) & 0xF)).toString()) +
		    "." +
		    (new Short((short)(m_physicalAddr & 0xFF)).toString()));
}

public int intValue() {
	return m_physicalAddr;
}

public short getArea() {
	// No mask is needed because the stored value never exceeds 0xFFFF.
	return (short)(m_physicalAddr >> 12);
}

public short getLine() {
	return (short)((m_physicalAddr >> 8) & 0xF);
}

public short getItem() {
	return (short)(m_physicalAddr & 0xFF);
}
}
