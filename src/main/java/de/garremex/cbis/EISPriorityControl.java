/*
 * Holds two priority flags, enable in bit 0 and control in bit 1. They can be read from the first
 * element of a raw array, from two booleans, or from the string that toString writes, such as
 * "E=trueC=false".
 */
package de.garremex.cbis;

/**
 * Priority control with the flags enable (bit 0) and control (bit 1).
 */
public class EISPriorityControl {
	public static final boolean	OFF = false;
	public static final boolean	ON = true;
	public static final boolean	ENABLED = true;
	public static final boolean	DISABLED = false;
	public static final boolean	CONTROL = true;
	public static final boolean	NO_CONTROL = false;
	public boolean enable;
	public boolean control;

/*******************************************************************************
 * Constructors
 ******************************************************************************/
public EISPriorityControl(int p[]) {
	if(p==null || p.length==0) {
		throw new IllegalArgumentException("EISPriorityControl.EISPriorityControl");
	// only the first element is used
	} else {
		// Higher bits of p[0] are ignored, so 0x07 gives enable and control both true.
		this.enable  = ((p[0] & 0x01) != 0x00);
		this.control = ((p[0] & 0x02) != 0x00);
	}
} // end of EISPriorityControl(int p[])

public EISPriorityControl(boolean enable, boolean control) {
	this.enable = enable;
	this.control = control;
}

//@ matches String EISPriorityControl.toString
public EISPriorityControl(String strPriority) {
	int stop;
	String strE = "";

	if(!strPriority.startsWith("E=")) {
		throw new IllegalArgumentException();
	}
	strE = strPriority.substring(2);
	// The next '=' is the one in "C=", so stop-1 points at the 'C': the text before it is the
	// enable value and the rest begins with "C=".
	if((stop = strE.indexOf('=')) >= 0) {
		// Boolean parsing yields true only for "true" in any case; any other text gives false.
		enable = new Boolean(strE.substring(0, stop - 1)).booleanValue();
		strPriority = strE.substring(stop - 1);
	} else {
		throw new IllegalArgumentException();
	}
	if(!strPriority.startsWith("C=")) {
		throw new IllegalArgumentException();
	}
	strE = strPriority.substring(2);
	control = new Boolean(strE).booleanValue();
}

/*******************************************************************************
 * public Functions
 ******************************************************************************/
public int[] getRaw() {
	// Only element 0 is filled; both flags set give 0x03.
	int priority[] = new int[14];

	priority[0] |= (enable?0x01:0);
	priority[0] |= (control?0x02:0);
	return priority;
} // end of int[] getRaw() 

public String toString() {

	String string = "";
	string += "E=";
	string += (new Boolean(enable)).toString();
	string += "C=";
	string += (new Boolean(control)).toString();
	return string;
}

}// end of class EISPriorityControl
