package de.garremex.cbis;

/**
 * Access code of six digits (0..9) together with an index (0..15)
 * and the flags detection error, permission, read direction and encryption.
 */
public class EIBAccess {
	public static final int DIGIT1 = 0;
	public static final int DIGIT2 = 1;
	public static final int DIGIT3 = 2;
	public static final int DIGIT4 = 3;
	public static final int DIGIT5 = 4;
	public static final int DIGIT6 = 5;
	public static final boolean ERROR_DETECTED = true;
	public static final boolean NOT_ACCEPTED = false;
	public static final boolean ACCEPTED = true;
	public static final boolean LEFT_TO_RIGTH = false;
	public static final boolean RIGHT_TO_LEFT = true;
	public static final boolean ENCRYPTED_YES = true;
	public static final boolean ENCRYPTED_NO = false;
	public boolean detectionError;
	public boolean permission;
	public boolean readDirection;
	public boolean accessInformationEncrypted;
	private int index;
	private int digit[];

/**
 * unpacks the raw bytes:
 * accessBytes[0..2]: two digits each, high nibble first
 * accessBytes[3]:    bit 7: detection error
 *                    bit 6: permission
 *                    bit 5: read direction (set = right to left)
 *                    bit 4: access information encrypted
 *                    bits 3-0: index
 **/
public EIBAccess(int[] accessBytes) {

	digit = new int[6];
	digit[DIGIT1] = (byte)((accessBytes[0] >> 4) & 0xf);
	digit[DIGIT2] = (byte)((accessBytes[0] >> 0) & 0xf);
	digit[DIGIT3] = (byte)((accessBytes[1] >> 4) & 0xf);
	digit[DIGIT4] = (byte)((accessBytes[1] >> 0) & 0xf);
	digit[DIGIT5] = (byte)((accessBytes[2] >> 4) & 0xf);
	digit[DIGIT6] = (byte)((accessBytes[2] >> 0) & 0xf);
	detectionError = ((accessBytes[3] & 0x80) != 0x00);
	permission = ((accessBytes[3] & 0x40) != 0x00);
	readDirection = ((accessBytes[3] & 0x20) != 0x00);
	accessInformationEncrypted = ((accessBytes[3] & 0x10) != 0x00);
	index = (byte)(accessBytes[3] & 0x0f);
} // end of EIBAccess(int[] accessBytes)

/**
 * Parses the text produced by toString, e.g. "1-2-3-4-5-6|7|E=falseP=trueD=falseC=true": six
 * digits, the first five followed by '-', the sixth by '|', then the index and '|', then the four
 * flags.
 */
public EIBAccess(String strAccess) { //@ matches EIBAccess.toString;
	
	int stop;

	digit = new int[6];
	for (int i =0; i<6; i++) {
		// The sixth digit ends at '|' rather than '-'; a missing separator throws
		// IllegalArgumentException.
		if((stop = strAccess.indexOf(i==5?'|':'-')) < 0) {
			throw new IllegalArgumentException();
		}
		String strDigit = strAccess.substring(0, stop);
		// A non-numeric digit throws NumberFormatException, which is a subclass of
		// IllegalArgumentException.
		digit[i] = Byte.parseByte(strDigit);
		if(digit[i]>9 || digit[i]<0) {
			throw new IllegalArgumentException("EIBAccess.EIBAccess");
		}
		strAccess = strAccess.substring(stop+1);
	}

	if((stop = strAccess.indexOf('|')) < 0) {
		throw new IllegalArgumentException();
	}
	String strIndex = strAccess.substring(0, stop);
	index = Byte.parseByte(strIndex);
	if(index>15 || index<0) {
		throw new IllegalArgumentException();
	}
	String strBooleans = strAccess.substring(stop+1);
	String strETF = "";

	if(!strBooleans.startsWith("E=")) {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	strETF = strBooleans.substring(2);
	// Each flag value runs up to the next "X=" tag, so the '=' found belongs to the following tag
	// and stop - 1 is the start of that tag's letter. With "falseP=true" the '=' is at 6, so
	// "false" is taken and "P=true" remains.
	if((stop = strETF.indexOf('=')) >= 0) {
		// Boolean parsing turns any text other than "true" (case ignored) into false, so a
		// misspelt flag gives false instead of an error.
		detectionError = new Boolean(strETF.substring(0, stop - 1)).booleanValue();
		strBooleans = strETF.substring(stop - 1);
	} else {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	if(!strBooleans.startsWith("P=")) {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	strETF = strBooleans.substring(2);
	if((stop = strETF.indexOf('=')) >= 0) {
		permission = new Boolean(strETF.substring(0, stop - 1)).booleanValue();
		strBooleans = strETF.substring(stop - 1);
	} else {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	if(!strBooleans.startsWith("D=")) {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	strETF = strBooleans.substring(2);
	if((stop = strETF.indexOf('=')) >= 0) {
		readDirection = new Boolean(strETF.substring(0, stop - 1)).booleanValue();
		strBooleans = strETF.substring(stop - 1);
		if(!strBooleans.startsWith("C=")) {
			throw new IllegalArgumentException("EIBAccess.EIBAccess");
		}
		strETF = strBooleans.substring(2);
		// The last flag takes the rest of the string, because no tag follows it.
		accessInformationEncrypted = new Boolean(strETF).booleanValue();
	} else {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
} // end of EIBAccess(String strAccess)

/**
 * Checks all values before storing any, so a rejected call leaves no partly set object; the digits
 * are copied, so later changes to the caller's array have no effect.
 */
public EIBAccess(int digit[], int index, boolean detectionError, boolean permission, boolean readDirection, boolean accessInformationEncrypted) {
	if(digit==null || digit.length!=6) {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	for(int i=0; i<6; i++) {
		if(digit[i]>9 || digit[i]<0) {
			throw new IllegalArgumentException("EIBAccess.EIBAccess");
		}
	}
	if(index>15 || index<0) {
		throw new IllegalArgumentException("EIBAccess.EIBAccess");
	}
	this.digit = new int[6];
	for(int i=0; i<6; i++) this.digit[i] = digit[i];
	this.index = index;
	this.detectionError = detectionError;
	this.permission = permission;
	this.readDirection = readDirection;
	this.accessInformationEncrypted = accessInformationEncrypted;
}// end of EIBAccess(int digit[], int index, boolean detectionError, boolean permission, boolean readDirection, boolean accessInformationEncrypted)

public void setDigit(int number, byte value) {
	if(number>5 || number<0 || value>9 || value<0) {
		throw new IllegalArgumentException("EIBAccess.setDigit");
	} else {
		digit[number] = (byte)value;
	}
} // end of void setDigit(int number, byte value)

public byte getDigit(int number) {
	if(number>5 || number<0) {
		throw new IllegalArgumentException("EIBAccess.getDigit");
	} else {
		return (byte)digit[number];
	}
} // end of getDigit(int number)

public void setIndex(int index) {
	if(index>15 || index<0) {
		throw new IllegalArgumentException("EIBAccess.setIndex");
	} else {
		this.index = index;
	}
} // end of setIndex(int index)

public byte getIndex() {
	return (byte)index;
} // end of getIndex()

public String toString() { //@ matches EIBAccess.EIBAccess(String strAccess)

	String string = "";
	for (int i=0; i<6; i++) {
		string += (new Integer(digit[i])).toString() + (i==5?"|":"-");
	}
	string += (new Integer(index)).toString() + "|";
	string += "E=" + detectionError;
	string += "P=" + permission;
	string += "D=" + readDirection;
	string += "C=" + accessInformationEncrypted;
	return string;
} // end of String toString()

/**
 * packs the values into raw bytes:
 * raw[0..2]: two digits each, high nibble first
 * raw[3]:    bit 7: detection error
 *            bit 6: permission
 *            bit 5: read direction (set = right to left)
 *            bit 4: access information encrypted
 *            bits 3-0: index
 **/
public int[] getRaw() {
	// The array has 14 entries, but only entries 0..3 are filled; the rest stay 0.
	int[] raw = new int[14];
	raw[0] = (digit[DIGIT1]<<4) | digit[DIGIT2];
	raw[1] = (digit[DIGIT3]<<4) | digit[DIGIT4];
	raw[2] = (digit[DIGIT5]<<4) | digit[DIGIT6];
	// The index is kept in 0..15 by every constructor and setter, so the & 0xF mask loses no bits.
	raw[3] = (detectionError?0x80:0) | (permission?0x40:0) | (readDirection?0x20:0) | (accessInformationEncrypted?0x10:0) | ((byte)index & 0xF);
	return raw;
} // end of int[] getRaw()

}
