package de.garremex.cbis;

/**
 * EIB 2 byte floating point value.
 * The value is kept internally in hundredths (two places after the point).
 */
public class EIBValue {
	/**
	 * The limits are the mantissa range times 2^15, the largest exponent, measured in hundredths;
	 * e.g. 2047<<15 = 67076096.
	 */
	protected static final int MAXVALUE = 67076096;	// (2^11-1)<<15
	protected static final int MINVALUE = -67108864;	// (-2^11)<<15
	public static final int FREEEXPONENT = -1;
	public static final int MINEXPONENT = 0;
	public static final int MAXEXPONENT = 15;
	private int value;
	private int m_exponent = FREEEXPONENT;

	/**
	 * @param value value in hundredths
	 * @throws IllegalArgumentException
	 */
protected EIBValue(int value) {
	if (value>MAXVALUE || value<MINVALUE) {
		throw new IllegalArgumentException("Out of Range");
	}
	this.value = value;
	this.normalize();
}	// end of EIBValue(int value)

	/**
	 * @param dValue value, cut after the second digit
	 * @throws IllegalArgumentException
	 */
public EIBValue(double dValue) {
	// The cast to int cuts toward zero, so 1.239 becomes 123.
	Double dummy = new Double(dValue*100);	// 2 digits for fraction
	if (dummy > MAXVALUE || dummy < MINVALUE) {
		throw new IllegalArgumentException("EIBValue.EIBValue");
	}
	value = (int)dummy.doubleValue();
	normalize();
}	// end of EIBValue(double dValue) -- specified

/**
 * Unlike the other constructors, this one does not normalize, and the exponent stays free.
 */
public EIBValue(int rawEIB[]) {
	value = rawtoint(rawEIB);
}

//@ format of StringValue: (-)9999999.99 inc. 2digits precision
//@ other values are out of range and thrown an IllegalArgumentException
public EIBValue(String strValue) {
	int digits = 100;
	try {
		int d;
		int precision;
		// checked if String has precision
		if ((d = strValue.indexOf('.')) < 0) { // no precision
			digits = Integer.parseInt(strValue);
			digits *= 100; // 2 decimal places
			if (digits > MAXVALUE || digits < MINVALUE) {
				throw new IllegalArgumentException("EIBValue.EIBValue");
			}
			value = digits;
			normalize();
			return;
		}
		// precision found, continuing of processing at the decimal point
		String help = strValue.substring(d+1);	// start at the char behind the decimal point
		precision = Integer.parseInt(help);
		if (precision <0) {
			throw new IllegalArgumentException("EIBValue.EIBValue");
		}
		// normalize to two fraction digits, simple round up
		if (help.charAt(0) == '0') { // xyzq.0ts
			if (help.charAt(1) == '0') {
				precision = 0;
			} else {
				for (int n = help.length(); n > 2; n--) { // down to two fraction digits
					if (precision % 10 > 5) { // round up
						precision += 10;
					}
					precision /= 10;
				} // end of for
			}
		} else if (precision >= 10) {
			for (int n = help.length(); n > 2; n--) { // down to two fraction digits
				if (precision % 10 > 5) { // round up
					precision += 10;
				}
				precision /= 10;
			} // end of for
		} else { // = .1
			// A single fraction digit means tenths, e.g. ".5" gives 50.
			precision *= 10;
		}
		digits = Integer.parseInt(strValue.substring(0,d))*100;
		if (digits == 0) {
			// For "-0.5" the integer part is 0, so the sign has to be taken from the text.
			digits = (strValue.startsWith("-")) ? digits - precision : digits + precision;
			// strValue = "-0" -> "-0" + .00 or if strValue="0" -> 0+.00
		} else {
			digits = (digits < 0) ? digits - precision : digits + precision;
		}
		if (digits > MAXVALUE || digits < MINVALUE) {
			throw new IllegalArgumentException("EIBValue.EIBValue");
		}
		value = digits;
		normalize();
	}
	catch (Exception pE) {
		double dValue =  new Double(strValue).doubleValue()*100;	// 2. digits precision
		if (dValue > MAXVALUE || dValue < MINVALUE) {
			throw new IllegalArgumentException("EIBValue.EIBValue");
		}
		value = (new Double(dValue)).intValue();
		normalize();
	}
} // end of EIBValue(String strValue) -- specified

public String toString() {
	int result;
	result = value%100;
	// Values between -0.99 and 0.99 are given a leading "0", e.g. 5 gives "0.05".
	if (value<100 && value > -100) { // -.99 <= x <= .99
		if (result == 0) {
			return "0";
		} else if (result < 10 && result > -10) { //  -.01 - -.09, .01 - .09 showed as -0.0x
			return ( (result < 0?"-0.0":"0.0") + Integer.toString(result < 0?-result:result) );
		} else { // .10 - .99 showed as 0.xy
			return ((result < 0?"-0.":"0.") + Integer.toString(result < 0?-result:result));
		}
	} else {	// .00 is not shown
		if (result == 0) {
			return Integer.toString((value)/100);
		} else if (result < 10 && result > -10) {
			return ( ((Integer.toString((value)/100)) + ".0" + Integer.toString(result < 0?-result:result)) );
		} else {
			return ((Integer.toString((value)/100)) + "." + Integer.toString(result < 0?-result:result));
		}
	}
} // end of String toString()

/**
 * @return int raw[] representation value in EIB 2 bytes format:
 * bit 15 sign, bits 14-11 exponent, bits 10-0 mantissa (two's complement)
 */
public int[] getRaw() {
	return inttoraw(value, m_exponent);
}

protected static int rawtoint(int rawEIB[]) {
	int mantisse = 0;
	if (rawEIB[0] > 0xFF || rawEIB[0] < 0x00 || rawEIB[1] > 0xFF || rawEIB[1] < 0x00 ) {
		throw new IllegalArgumentException("EIBValue range error");
	}
	if ((rawEIB[0] & 0x80) != 0) { // negative mantissa, sign-extended to Java int
		// A set sign bit forces the exponent bits to 1 and sign extends the 11 bit mantissa; the
		// shift on the next line uses the exponent from the raw byte.
		mantisse = (rawEIB[0]<<8) | 0x7800 | (rawEIB[1]&0xFF) | 0xFFFF0000;
	} else {
		mantisse = ((rawEIB[0]<<8)&(~0x7800)) | (rawEIB[1]&0xFF);
	}
	mantisse <<= ((rawEIB[0] & 0x78) >> 3);	// shift by the exponent from bits 6-3 of the high byte
	return mantisse;
}	// end of rawtoint(int rawEIB[])

	/**
	 * Converts a Java int (signed) into the EIB format with mantissa and exponent.
	 * An exponent outside 0..15 is replaced by the smallest fitting one,
	 * otherwise the given exponent is used.
	 * @param value the value to be represented
	 * @param exponent (range 0 till and including 15)
	 * @throws IllegalArgumentException
	 */
protected static int[] inttoraw(int value, int exponent) {
	int e = 0;
	int rawEIB[] = new int[14];
	int v = value;
	// With a fixed exponent the mantissa must fit in 12 bits, otherwise an exception is thrown.
	// With a free exponent the value is halved until it fits.
	if (exponent <= MAXEXPONENT && exponent >= MINEXPONENT) {
		e = exponent;	// use the given exponent, value has to be in range
		v =  value>>exponent;
		if (v > 2047 || v < -2048) {
			throw new IllegalArgumentException("EIBValue range error");
		}
	// find a fitting exponent
	} else if (v < 0) {
		while (v < -2048) {
			v=v>>1;
			e++;
		}
	} else {
		while(v > 2047) {
			v=v>>1;
			e++;
		}
	}
	if (e > 1) {		// round with the bits shifted out
		// Rounding uses the bits shifted out; it is applied only when e > 1.
		if ((value & ((1<<e)-1)) > (1<<(e-1))) {	// more than half: round up
			v++;
		}
	}
	// Mask 0x87 keeps the sign bit and the top three mantissa bits, leaving bits 6-3 for the
	// exponent.
	rawEIB[0] = ( (v>>8) & 0x87) | (e << 3);
	rawEIB[1] = v & 0xFF;
	return rawEIB;
} // end of inttoraw(int, int)

/*
 * Reduces value to the precision given by the exponent.
 * With a free exponent the smallest exponent fitting the 12 bit mantissa is used.
 */

private void normalize() {
	int e=0;
	int v;
	v = value;	// save for rounding
	// bitshift&count
	if (m_exponent > MAXEXPONENT || m_exponent < MINEXPONENT) {
		if(value > 0) {
			while(value > 2047) {
				value=value>>1;
				e++;
			}
		} else {
			while(value < -2048) {
				value=value>>1;
				e++;
			}
		}
	} else {
		e = m_exponent;
		value=value>>e;
		if (value > 2047 || value < -2048) {
			throw new IllegalArgumentException("EIBValue range error");
		}
	}
	// normalized, rounding
	if (e > 1) {	// round off the bits lost by the bitshift
		if ((v & ((1<<e)-1)) > (1<<(e-1))) {	// > 0.5 -> round up
			value++;
		}
	}
	// shift back by the exponent
	while(e > 0) {
		value <<= 1;
		e--;
	}
}	// end of normalize()

public int getExponent() {
	return m_exponent;
}

/**
 * If the value does not fit the requested exponent, both the exponent and the value are restored.
 * An exponent outside 0..15 selects the free exponent.
 */
public int setExponent(int exponent) {
	int dummy = m_exponent;
	int v = value;

	if (0 <= exponent && MAXEXPONENT >= exponent) {
		try {
			m_exponent = exponent;
			normalize();
		} catch(Exception e) {
			m_exponent = dummy;
			value = v;
		}
	} else {
		m_exponent = FREEEXPONENT;
	}
	return m_exponent;
} // end of int setExponent(int exponent)

/***************************************************************
 * value is stored in hundredths, so it is divided by 100
 ***************************************************************/
public float toFloat() {
	return ((float)value/100F);
}

//@ If value is out of range an IllegalArgumentException is thrown
public EIBValue add(EIBValue eibValue) {
	return new EIBValue(this.value + eibValue.value);
}

//@ If value is out of range an IllegalArgumentException is thrown
public EIBValue subtract(EIBValue eibValue) {
	return new EIBValue(this.value - eibValue.value);
}

//@ If value is out of range an IllegalArgumentException is thrown
public EIBValue multiply(EIBValue eibValue) {
	// Both values are in hundredths, so the product is scaled back by 100; it is computed as a
	// long, since the product of two in-range values can overflow an int.
	return new EIBValue(inRange((long)this.value * eibValue.value / 100));
}

//@ If value is out of range an IllegalArgumentException is thrown
public EIBValue divide(EIBValue eibValue) {
	return new EIBValue(inRange((long)this.value * 100 / eibValue.value));
}

private static int inRange(long value) {
	if (value>MAXVALUE || value<MINVALUE) {
		throw new IllegalArgumentException("Out of Range");
	}
	return (int)value;
}

}// EIBValue
