/*
 * Packs a group address into one 16-bit short: the main group takes bits 14-11 and the rest is
 * read either as an 11-bit subgroup (two-level form main/sub) or as a 3-bit subgroup plus an 8-bit
 * sub-subgroup (three-level form main/sub/subsub). Constructors take a single int, two or three
 * ints, or a slash-separated string, and all of them reject the all-zero address. The stored bits
 * never change, but showSubgroup decides how toString, getSubGroup and getSubSubGroup split them.
 * For example, 1/2/3 is stored as (1<<11)|(2<<8)|3 = 2563, and shown two-level as 1/515.
 */
package de.garremex.cbis;

import java.util.StringTokenizer;

public class EIBGroupAddr {
	/**
	 * Default for showSubgroup of group addresses created from a single int value.
	 */
	public static boolean generalShowSubgroup = false;
	/**
	 * If true, toString uses the three level group syntax
	 * (main/sub/subsub). If false the two level group syntax
	 * (main/sub) is shown.<br>
	 */
	public boolean showSubgroup;
	private short m_group;
	private static final String m_strClass = "EIBGroupAddr.";

public EIBGroupAddr(int group) {
	// Only 1..0x7FFF is accepted, so bit 15 stays clear and zero is refused.
	if ( ( group > 0x7FFF) || (group < 1) ) {
		throw new IllegalArgumentException(m_strClass +
		                                   "EIBGroupAddr");
	}
	m_group = (short)group;
	// The static default is copied when the object is built, so changing generalShowSubgroup later
	// does not alter existing addresses.
	showSubgroup = generalShowSubgroup;
}

public EIBGroupAddr(int mainGroup, int subGroup) {
	if ( ( mainGroup > 0xF)  ||
	     ( subGroup > 0x7FF) ||
	     (mainGroup < 0) ||
	     (subGroup < 0) ||
	     ((subGroup == 0) && (mainGroup == 0)) ) {
		throw new IllegalArgumentException(m_strClass + // main group max. 4 bits
		                                   "EIBGroupAddr");
	}
	showSubgroup = false;
	m_group = (short)((mainGroup << 11) | subGroup);
}

public EIBGroupAddr(int mainGroup, int subGroup, int subSubGroup) {
	if  ( (mainGroup          > 0xF) ||
	      (subGroup           >  0x7) ||
	      (subSubGroup        >  0xFF) ||
	      (mainGroup          <    0) ||
	      (subGroup           <    0) ||
	      (subSubGroup        <    0) ||
	      ((subGroup == 0) && (mainGroup == 0) && (subSubGroup == 0))) {
		throw new IllegalArgumentException(m_strClass + // main group max. 4 bits
		                                   "EIBGroupAddr");
	}
	showSubgroup = true;
	m_group = (short)((mainGroup << 11) | (subGroup << 8) | subSubGroup);
}

//@ matches EIBGroupAddr.toString
public EIBGroupAddr(String group) {
	short[] help;
	StringTokenizer st;
	int counter = 0;
	st = new StringTokenizer(group,"/");
	// StringTokenizer skips empty tokens, so "1//2" counts as two parts.
	if ((st.countTokens() < 2) || (st.countTokens() > 3) ) {
		throw new IllegalArgumentException(m_strClass + "EIBGroupAddr");
	}
	help = new short[st.countTokens()];
	try {
		while (st.hasMoreTokens()) {
			// A part that is not a number makes parseShort fail, and the failure is rethrown below
			// as IllegalArgumentException.
			help[counter++] = Short.parseShort(st.nextToken());
		}
	} catch (NumberFormatException nfe) {
		throw new IllegalArgumentException(m_strClass + "EIBGroupAddr");
	}
	if (counter == 2) {
		if ( ( help[0] > 0xF)  ||
		     ( help[1] > 0x7FF) ||
		     (help[0] < 0) ||
		     (help[1] < 0) ||
		     ((help[0] == 0) && (help[1] == 0)) ) {
			throw new IllegalArgumentException(m_strClass + // main group max. 4 bits
			                                   "EIBGroupAddr");
		}
		m_group = (short)((help[0] << 11));
		m_group |= help[1];
		showSubgroup = false;
	} else {
		// This branch is the three-part case: main 0..15, subgroup 0..7 and sub-subgroup 0..255.
		if  ( (help[0]          > 0xF) ||
		      (help[1]          >  0x7) ||
		      (help[2]          >  0xFF) ||
		      (help[0]          <    0) ||
		      (help[1]          <    0) ||
		      (help[2]          <    0) ||
		      ((help[0] == 0) && (help[1] == 0) && (help[2] == 0))) {
			throw new IllegalArgumentException(m_strClass + // main group max. 4 bits
			                                   "EIBGroupAddr");
		}
		m_group = (short)((help[0] << 11));
		m_group |= (help[1] << 8);
		m_group |= help[2];
		showSubgroup = true;
	}

	if ( m_group == 0 ) {
		throw new IllegalArgumentException(m_strClass + "EIBGroupAddr");
	}
}

public String toString() {
	if (!showSubgroup) {
		return (new Short((short)((m_group >> 11) & 0xF)).toString() +
			    "/" +
			    new Short((short)(m_group & 0x7FF)).toString());
	} else {
		return (new Short((short)((m_group >> 11) & 0xF)).toString() +
			    "/" +
			    new Short((short)((m_group >> 8) & 0x7)).toString() +
			    "/" +
			    new Short((short)(m_group & 0xFF)).toString());
	}
}

public short shortValue() {
	return m_group;
}

public short getMainGroup() {
	return (short)((m_group >> 11) & 0xF);
}

public short getSubGroup() {
	// The same bits give different results depending on the view: 2563 yields 515 two-level but 2
	// three-level.
	if (!showSubgroup) {
		return (short)(m_group & 0x7FF);
	} else {
		return (short)((m_group >> 8) & 0x7);
	}
}

public short getSubSubGroup() {
	if (!showSubgroup) {
		// In the two-level view there is no sub-subgroup, and an IllegalAccessError (an Error, not
		// an exception) is thrown.
		throw new java.lang.IllegalAccessError();
	} else {
		return (short)(m_group & 0xFF);
	}
}
}
