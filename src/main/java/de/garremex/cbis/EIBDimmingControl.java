package de.garremex.cbis;

/**
 * Class for Dimming Values
 * A dimming value is a combination of the dimming direction (increasing resp. decreasing)
 * and the stepcode of this decrementation resp. incrementation
 * <p>
 * Raw format:
 * 0b 0 0 0 0
 *    |  \|/
 *    |   stepcode (0=stepbreak)
 *    direction of dimming (1 = increasing, 0 = decreasing)
 */
public class EIBDimmingControl {
	public static final byte STEPCODE_MAX = 0x07;
	public static final byte STEPCODE_MIN = 0x01;
	public static final byte STEPBREAK = 0x00; // no stepcode means stopping the actual running dimming
	public static final boolean INCREASING = true; // currently just constants for readable code
	public static final boolean DECREASING = false;
	public boolean increasing;
	private byte stepcode;

/**
 * d is the 4 bit raw value: bit 3 is the direction and bits 2-0 the stepcode; e.g. 0x0B gives
 * increasing with stepcode 3.
 */
public EIBDimmingControl(int d) {
	if(d>0x0F || d<0x00) {
		throw new IllegalArgumentException("Out of Range");
	}

	if((d & 0x08) != 0) {
		this.increasing = true;
	} else {
		this.increasing = false;
	}
	this.stepcode = (byte)(d & 0x07);
} // end of EIBDimmingControl(int d)

public EIBDimmingControl(boolean increment, int stepcode) {
	// The lower bound is STEPBREAK (0), not STEPCODE_MIN, so a step break is accepted here.
	if(stepcode>EIBDimmingControl.STEPCODE_MAX || stepcode<EIBDimmingControl.STEPBREAK) {
		throw new IllegalArgumentException("EIBDimmingControl.EIBDimmingControl");
	}
	this.increasing = increment;
	this.stepcode = (byte)stepcode;
} // end of EIBDimmingControl(boolean increment, int stepcode)

//@ matches String EIBDimmingControl.toString
public EIBDimmingControl(String strDimming) {
	if(strDimming.startsWith("Increasing-")) {
		increasing = true;
	} else if(strDimming.startsWith("Decreasing-")) {
		increasing = false;
	} else {
		throw new IllegalArgumentException("EIBDimmingControl.EIBDimmingControl");
	}
	// A non-numeric stepcode throws NumberFormatException, which is a subclass of
	// IllegalArgumentException.
	Byte dummy = new Byte(strDimming.substring(11));
	if(dummy.byteValue()>EIBDimmingControl.STEPCODE_MAX || dummy.byteValue()<EIBDimmingControl.STEPBREAK) {
		throw new IllegalArgumentException("EIBDimmingControl.EIBDimmingControl");
	} else {
		stepcode = dummy.byteValue();
	}
} // end of EIBDimmingControl(String strDimming)

public byte getStepcode() {
	return stepcode;
} // end of byte getStepcode()

public void setStepcode(int stepcode) {
	if(stepcode>EIBDimmingControl.STEPCODE_MAX || stepcode<EIBDimmingControl.STEPBREAK) {
		throw new IllegalArgumentException("EIBDimmintControl.setStepcode");
	} else {
		this.stepcode = (byte)stepcode;
	}
} // end of void setStepcode(int stepcode)

public String toString() {
	String string = "";
	string += (increasing?"Increasing-":"Decreasing-");
	string += new Byte(stepcode).toString();
	return string;
} // end of String toString()

public byte getRaw() {
	// Inverse of the int constructor: for increasing with stepcode 3 this gives 0x0B.
	return (byte)(stepcode | (increasing?8:0));
} // end of byte getRaw()

}
