/*
 * Represents one object that an EIS router reports to a client registration: it keeps the router's
 * description (version, EIS type, subobject, parameter, flags, timestamps, group addresses) and up
 * to 14 raw data values, and it converts between those values and Java objects. The static
 * __mapData turns a raw int array into a typed value chosen by EIS type, subobject and parameter,
 * and __unmapData does the reverse. setValue and getValue chain these conversions with setValueRaw
 * and getValueRaw, which check the flags under the object's lock and then hand the request to
 * m_client. Listeners are kept in a Vector and called through fireEvent.
 */
package de.garremex.cbis;

import java.io.DataInputStream;

/**
 * Registration state (m_flagsReg with ITEM_FLAG_REG), m_client and m_bNotify are not declared here
 * and come through CBISItem; every query and request below tests them together with this class's
 * m_flags.
 */
public final class CEisObj extends CBISItem
{

	// flags
	public static final int IC_FLAG_DATA_VALID = 0x00000001;
	public static final int IC_FLAG_DATA_INIT = 0x00000002;
	public static final int IC_FLAG_DATA_TS_STATUS_VALID = 0x00000004;
	public static final int IC_FLAG_DATA_TS_VALID = 0x00000008;
	public static final int IC_FLAG_TIME_UTC = 0x00000040;
	public static final int IC_FLAG_TIME_MS = 0x00000080;
	public static final int IC_FLAG_TIME_UTC_STATUS = 0x00000010;
	public static final int IC_FLAG_TIME_MS_STATUS = 0x00000020;

	/**
	 * Mask of both time-format bits; the timestamp getters read which of these bits are set to
	 * choose between milliseconds, UTC seconds and the error case.
	 */
	public static final int IC_FLAGS_TIME = (IC_FLAG_TIME_UTC | IC_FLAG_TIME_MS);
	public static final int IC_FLAGS_TIME_STATUS = (IC_FLAG_TIME_UTC_STATUS | IC_FLAG_TIME_MS_STATUS);
	/**
	 * Same two bits as IC_FLAGS_TIME; the timestamp getters report "Error" only when both are set
	 * at once.
	 */
	public static final int IC_FLAG_TIME_ERROR = (IC_FLAG_TIME_UTC | IC_FLAG_TIME_MS);

	public static final int IC_FLAG_LLPT = 0x00000800;
	public static final int IC_FLAG_ERROR = 0x00008000;

	/**
	 * Every configuration getter below throws unless this bit is set in m_flags, after first
	 * checking registration.
	 */
	public static final int IC_FLAG_VALID = 0x00001000;
	/**
	 * Required by the value, acknowledge and request calls, which talk to the router through
	 * m_client; the configuration getters do not test it.
	 */
	public static final int IC_FLAG_CONNECTED = 0x00000400;
	public static final int IC_FLAG_ACKDATA = 0x00002000;

	// EIS Types
	public static final short EIS1 = 1;
	/**
	 * __mapData has a branch for each of these except EIS13, which maps to null; __unmapData has
	 * no branch for EIS13 and throws.
	 */
	public static final short EIS2 = 2;
	public static final short EIS3 = 3;
	public static final short EIS4 = 4;
	public static final short EIS5 = 5;
	public static final short EIS6 = 6;
	public static final short EIS7 = 7;
	public static final short EIS8 = 8;
	public static final short EIS9 = 9;
	public static final short EIS10 = 10;
	public static final short EIS11 = 11;
	public static final short EIS12 = 12;
	public static final short EIS13 = 13;
	public static final short EIS14 = 14;
	public static final short EIS15 = 15;

	// object versions
	public static final short VERSION_CB01 = 1;
	/**
	 * A CB01 object reports fixed values from several getters and may only be set from a Boolean;
	 * CB02 objects use the stored fields.
	 */
	public static final short VERSION_CB02 = 2;

	// data types
	public static final short DTYPE_1BIT = 0;
	/**
	 * The codes rise with size, and setValueRaw relies on that order: any code below DTYPE_2BYTE
	 * is a one-byte type whose first raw value is checked against nByteValid.
	 */
	public static final short DTYPE_2BIT = 1;
	public static final short DTYPE_3BIT = 2;
	public static final short DTYPE_4BIT = 3;
	public static final short DTYPE_5BIT = 4;
	public static final short DTYPE_6BIT = 5;
	public static final short DTYPE_7BIT = 6;
	public static final short DTYPE_1BYTE = 7;
	public static final short DTYPE_2BYTE = 8;
	public static final short DTYPE_3BYTE = 9;
	public static final short DTYPE_4BYTE = 10;
	public static final short DTYPE_6BYTE = 11;
	public static final short DTYPE_8BYTE = 12;
	public static final short DTYPE_10BYTE = 13;
	public static final short DTYPE_14BYTE = 14;

	// APCI types
	public static final short APCI_TYPE_RESPONSE = 0xaa;
	public static final short APCI_TYPE_WRITE = 0xaa;
	public static final short APCI_TYPE_ERROR = 0xaa;

	// object type
	public static final short CB01_OBJTYPE_ALWAYS = 0xaa;
	public static final short CB01_OBJTYPE_OFF = 0xaa;
	public static final short CB01_OBJTYPE_ON = 0xaa;
	public static final short CB01_OBJTYPE_ONOFF = 0xaa;
	public static final short CB01_OBJTYPE_OFFON = 0xaa;

	// condition
	public static final short CONDITION_ALWAYS = 0xaa;
	public static final short CONDITION_NEVER = 0xaa;
	public static final short CONDITION_ON = 0xaa;
	public static final short CONDITION_OFF = 0xaa;
	public static final short CONDITION_ONOFF = 0xaa;
	public static final short CONDITION_OFFON = 0xaa;

	// listener events
	protected static final int EVENT_NOTIFICATION = 0;
	protected static final int EVENT_STATUS = 1;
	protected static final int EVENT_CONFIGURATION = 2;
	protected static final int EVENT_UPDATEUI = 3;

	/**
	 * Holds CEisObjListener instances; addListener keeps each instance at most once, and fireEvent
	 * iterates over a copy.
	 */
	protected java.util.Vector itemListeners;

	/**
	 * creates an instance of CEisObj
	 *
	 * @param aClient
	 *            corresponding client registration
	 * @param aName
	 *            name of the object
	 */
	protected CEisObj(CBISRegistration aClient, String aName)
	{
		super(aClient, aName);
		// Starts empty, so events fired before any addListener reach nobody.
		itemListeners = new java.util.Vector();
	}

	protected int getCBISClassID()
	{
		// Identifies this item as the IC class to the client.
		return CBISClient.CBIS_CLASS_IC;
	}

	/**
	 * Sends a null hint, so it can only be used for the notification, status and configuration
	 * events; the UPDATEUI branch reads fields of the hint.
	 */
	protected void fireEvent(int type)
	{
		fireEvent(type, null);
	}

	protected void fireEvent(int type, CHint hint)
	{
		// clone important !!!
		java.util.Vector listeners;
		// With a snapshot, a listener that adds or removes listeners during its callback changes
		// neither the list being walked nor the loop index, so no listener is skipped or called
		// twice in this round.
		listeners = (java.util.Vector) itemListeners.clone();
		// The flag is set before the first callback and cleared after the last one returns.
		m_bNotify = true;
		for (int i = 0; i < listeners.size(); i++)
		{
			CEisObjListener listener = (CEisObjListener) listeners.elementAt(i);
			switch (type)
			{
			case EVENT_NOTIFICATION:
				listener.OnEisObjNotification(this);
				break;
			case EVENT_STATUS:
				listener.OnEisObjStatus(this);
				break;
			case EVENT_CONFIGURATION:
				listener.OnEisObjConfiguration(this);
				break;
			case EVENT_UPDATEUI:
				try
				{
					// The hint's raw data is mapped again for each listener with this object's EIS
					// type, subobject and parameter, and the same hint instance goes to every
					// listener; a mapping failure leaves hint.data null instead of stopping the
					// notification.
					hint.data = __mapData(hint.rawData, m_nEisType, m_nSubObj, m_nParam1);
				}
				catch (CBISException ex)
				{
					hint.data = null;
				}
				listener.OnEisObjUpdateUI(this, hint);
				break;
				default:
			}
		}
		m_bNotify = false;
	}

	/**
	 * Returns the largest raw value a one-byte type may hold, a mask with n low bits set:
	 * DTYPE_3BIT gives 0x0007, so 7 is accepted and 8 is not. DTYPE_1BYTE and every other code,
	 * including multi-byte and unknown codes, give 0xff.
	 */
	protected static int nByteValid(short datatype)
	{
		switch (datatype)
		{
		case DTYPE_1BIT:
			return 0x0001;
		case DTYPE_2BIT:
			return 0x0003;
		case DTYPE_3BIT:
			return 0x0007;
		case DTYPE_4BIT:
			return 0x000f;
		case DTYPE_5BIT:
			return 0x001f;
		case DTYPE_6BIT:
			return 0x003f;
		case DTYPE_7BIT:
			return 0x007f;
		case DTYPE_1BYTE:
			return 0x00ff;
			default:
	return 0x00ff;
}
	}

	/**
	 * Number of raw bytes a data type occupies; every bit type counts as one whole byte. An
	 * unknown code returns -1, which makes the length check in setValueRaw pass for any array.
	 */
	public static int dtol(short dtype)
	{
		switch (dtype)
		{
		case DTYPE_1BIT:
		case DTYPE_2BIT:
		case DTYPE_3BIT:
		case DTYPE_4BIT:
		case DTYPE_5BIT:
		case DTYPE_6BIT:
		case DTYPE_7BIT:
		case DTYPE_1BYTE:
			return 1;
		case DTYPE_2BYTE:
			return 2;
		case DTYPE_3BYTE:
			return 3;
		case DTYPE_4BYTE:
			return 4;
		case DTYPE_6BYTE:
			return 6;
		case DTYPE_8BYTE:
			return 8;
		case DTYPE_10BYTE:
			return 10;
		case DTYPE_14BYTE:
			return 14;
			default:
	return -1;
}
	}

	/**
	 * Multi-byte types are read big-endian from the front of the array through getInputStream,
	 * while one-byte types use data[0] directly. A null array yields null, and an IOException from
	 * the stream is rethrown as CBISException.
	 */
	protected static Object __mapData(int data[], int eisType, int subObj, int param)
	throws CBISException
	{
		if (data == null)
			return null;
		try
		{
			switch (eisType)
			{
			case CEisObj.EIS1:
				// Only exactly 1 counts as true; a raw value of 2 or 255 maps to false.
				return (data[0] == 1 ? new Boolean(true) : new Boolean(false));
			case CEisObj.EIS2:
				switch (subObj)
				{
				case 0:
					return (data[0] == 1 ? new Boolean(true) : new Boolean(false));
				case 1:
					// The first value is narrowed to a byte, so only its low 8 bits reach the
					// dimming control.
					return new EIBDimmingControl((byte) data[0]);
				case 2:
					return new Short((short) data[0]);
			case 3:
			case 4:
				default:
			// Subobjects 3, 4 and any others return the given array itself, not a copy.
			return data;
		}
		case CEisObj.EIS3:
		case CEisObj.EIS4:
			return data;
		case CEisObj.EIS5:
			return new EIBValue(data);
		case CEisObj.EIS6:
			// The first value is taken as a Short with no masking, so a raw 200 stays 200.
			return new Short((short) data[0]);
		case CEisObj.EIS7:
			// Subobjects 0 and 1 give a Boolean; for any other value the break falls into the EIS8
			// switch, whose default also breaks, so an EIS7 subobject of 2 or more ends as a
			// Float.
			switch (subObj)
			{
			case 0:
			case 1:
				return (data[0] == 1 ? new Boolean(true) : new Boolean(false));
			default:
				break;
			}
			// other subobjects are handled like EIS 8
		case CEisObj.EIS8:
			switch (subObj)
			{
			case 0:
				return (data[0] == 1 ? new Boolean(true) : new Boolean(false));
			case 1:
				return new EISPriorityControl(data);
			default:
				break;
			}
			// other subobjects are read as float
		case CEisObj.EIS9:
			// Reads the first four values as an IEEE float, for example {0x3f, 0x80, 0, 0} gives
			// 1.0f.
			return new Float(getInputStream(data).readFloat());
		case CEisObj.EIS10:
			DataInputStream dis = getInputStream(data);
			// A parameter of exactly 10000 selects an unsigned 16-bit read: {0xff, 0xff} gives
			// Integer 65535, while any other parameter gives Short -1.
			if (param == 10000)
			{
				return new Integer(dis.readUnsignedShort());
			}
			else
			{
				return new Short(dis.readShort());
			}
		case CEisObj.EIS11:
			dis = getInputStream(data);
			int i = dis.readInt();
			if (param == 11000)
			{
				// The mask widens without sign: a read of -1 with parameter 11000 becomes
				// 4294967295L, otherwise Integer -1.
				return new Long(0x00000000ffffffffL & i);
			}
			else
			{
				return new Integer(i);
			}
		case CEisObj.EIS12:
			return new EIBAccess(data);
		case CEisObj.EIS14:
			dis = getInputStream(data);
			// Parameter 14000 reads the first value unsigned: raw 0xff gives Short 255, and any
			// other parameter gives Byte -1.
			if (param == 14000)
			{
				return new Short((short) dis.readUnsignedByte());
			}
			else
			{
				return new Byte(dis.readByte());
			}
		case CEisObj.EIS15:
			// Always reads 14 bytes; a shorter text ends at its first zero byte.
			byte string[] = new byte[14];
			dis = getInputStream(data);
			dis.read(string);
			int n = 0;
			while (n < 14 && string[n] != 0)
				n++;
			// The bytes are decoded with the platform's default charset.
			return new String(string, 0, n);
		}
		// Reached for EIS13 and for any type code outside 1 to 15.
		return null;
		}
		catch (java.io.IOException ex)
		{
			// should not happen
			throw new CBISException("IOException " + ex.getMessage());
		}
	}

	/**
	 * Copies at most 14 values, each narrowed to its low 8 bits, into a zero-filled buffer. Reads
	 * past a short input therefore see zeros instead of end-of-stream: {0x12} read as a short
	 * gives 0x1200.
	 */
	private static DataInputStream getInputStream(int raw[])
	{
		byte data[] = new byte[14];
		for (int i = 0; i < 14 && i < raw.length; i++)
		{
			data[i] = (byte) raw[i];
		}
		return new DataInputStream(
				new java.io.ByteArrayInputStream(data));
	}

	/**
	 * Builds a new zero-filled array of 14 values, except where the value already carries its raw
	 * form: int[] input for EIS2 subobjects 3 and 4 and for EIS3 and EIS4 is returned as given,
	 * and the EIB and EIS value classes return their own getRaw result.
	 */
	protected static int[] __unmapData(Object data, int version, int eisType, int subObj, int param)
	throws CBISException
	{
		int raw[] = new int[14];
		int i = 0;
		// Checked before the type switch, so a CB01 object accepts only a Boolean whatever its EIS
		// type, and that Boolean is still encoded by its EIS type below.
		if ((version == VERSION_CB01) && !(data instanceof java.lang.Boolean))
			throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
		try
		{
			switch (eisType)
			{
			case CEisObj.EIS1:
				if (data instanceof java.lang.Boolean)
					raw[0] = (((Boolean) data).booleanValue() ? 1 : 0);
				else
					throw new CBISException("EIS 1 no BOOL");
				return raw;
			case CEisObj.EIS2:
				switch (subObj)
				{
				case 0:
					if (data instanceof java.lang.Boolean)
						raw[0] = (((Boolean) data).booleanValue() ? 1 : 0);
					else
						throw new CBISException("EIS 2 no BOOL");
					return raw;
				case 1:
					if (data instanceof EIBDimmingControl)
					{
						raw[0] = ((EIBDimmingControl) data).getRaw();
						return raw;
					}
					// An EIS2 subobject 1, 3 or 4 whose value has the wrong class reaches the EIS5
					// and EIS6 checks below, so an EIBValue or an in-range Short is still accepted
					// for it.
					break;
				case 2:
					if (data instanceof Short)
					{
						// The range is 0 to 255 inclusive, so 256 and -1 are rejected.
						if ((255 >= (((Short) data).shortValue())) &&
								(0 <= (((Short) data).shortValue())))
						{
							raw[0] = ((Short) data).shortValue();
						}
						else
							throw new CBISException("EIS 6 out of range");
					}
					else
						throw new CBISException("EIS 2 no unsigned byte");
					return raw;
				case 3:
				case 4:
					if (data instanceof int[])
						return (int[]) data;
					break;
				default:
					break;
				}
				// unmatched values are handled like EIS 5
			case CEisObj.EIS5:
				if (data instanceof EIBValue)
					return ((EIBValue) data).getRaw();
				// unmatched values are handled like EIS 6
			case CEisObj.EIS6:
				// Any class other than Short ends here with an exception, which closes the
				// fall-through chain from EIS2 and EIS5.
				if (data instanceof Short)
				{
					if ((255 >= (((Short) data).shortValue())) &&
							(0 <= (((Short) data).shortValue())))
					{
						raw[0] = (((Short) data).shortValue());
					}
					else
						throw new CBISException("EIS 6 out of range");
				}
				else
					throw new CBISException("EIS 2 no unsigned byte");
				return raw;
			case CEisObj.EIS7:
				if (data instanceof java.lang.Boolean)
					raw[0] = (((Boolean) data).booleanValue() ? 1 : 0);
				else
					throw new CBISException("EIS 1 no BOOL");
				return raw;
			// Subobject 0 needs a Boolean and subobject 1 an EISPriorityControl; subobject 1 with
			// another class, and every other subobject, reach the default and throw.
			case CEisObj.EIS8:
				switch (subObj)
				{
				case 0:
					if (data instanceof java.lang.Boolean)
						raw[0] = (((Boolean) data).booleanValue() ? 1 : 0);
					else
						throw new CBISException("EIS 1 no BOOL");
					return raw;
				case 1:
					if (data instanceof EISPriorityControl)
						return ((EISPriorityControl) data).getRaw();
							default:
				throw new CBISException("");
				}
			case CEisObj.EIS9:
				if (data instanceof java.lang.Float)
				{
					// The float is written as four big-endian bytes, and each is stored as a
					// signed int: -1.5f is 0xbfc00000, so raw becomes {-65, -64, 0, 0};
					// getInputStream narrows these back to the same bytes.
					java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
					java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
					dout.writeFloat(((Float) data).floatValue());
					for (i = 0; i < bout.size(); i++)
					{
						raw[i] = bout.toByteArray()[i];
					}
					return raw;
				}
				throw new CBISException("");
			case CEisObj.EIS10:
				// Parameter 10000 takes an Integer from 0 to 65535; writeInt gives four bytes, and
				// bytes 2 and 3 hold the low 16 bits, so 300 (0x0000012c) becomes {1, 44}. A value
				// outside that range throws IllegalArgumentException rather than CBISException.
				if ((data instanceof Integer) && (param == 10000))
				{
					if ((((Integer) data).intValue() >= 0) &&
							(((Integer) data).intValue() <= 65535))
					{
						java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
						java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
						dout.writeInt(((Integer) data).intValue());
						for (i = 0; i < 2; i++)
						{
							raw[i] = bout.toByteArray()[i + 2];
						}
						return raw;
					}
					else
					{
						throw new IllegalArgumentException();
					}
				}
				else if ((data instanceof Short) && (param == 10001))
				{
					java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
					java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
					dout.writeShort(((Short) data).shortValue());
					for (i = 0; i < bout.size(); i++)
					{
						raw[i] = bout.toByteArray()[i];
					}
					return raw;
				}
				throw new CBISException("");
			case CEisObj.EIS11:
				// Parameter 11000 takes a Long from 0 to 4294967295. Its int value is widened and
				// written as eight bytes, and bytes 4 to 7 carry the low 32 bits: 4294967295L
				// becomes int -1, then {-1, -1, -1, -1}, which __mapData reads back as
				// 4294967295L.
				if (data instanceof Long && (param == 11000))
				{
					if ((((Long) data).longValue() >= 0) &&
							(((Long) data).longValue() <= 4294967295L))
					{
						java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
						java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
						dout.writeLong(((Long) data).intValue());
						for (i = 0; i < 4; i++)
						{
							raw[i] = bout.toByteArray()[i + 4];
						}
						return raw;
					}
					else
					{
						throw new IllegalArgumentException();
					}
				}
				else if ((data instanceof Integer) && (param == 11001))
				{
					java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
					java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
					dout.writeInt(((Integer) data).intValue());
					for (i = 0; i < bout.size(); i++)
					{
						raw[i] = bout.toByteArray()[i];
					}
					return raw;
				}
				throw new CBISException("");
			case CEisObj.EIS12:
				if (data instanceof EIBAccess)
					return ((EIBAccess) data).getRaw();
				throw new CBISException("");
			case CEisObj.EIS14:
				// Parameter 14000 takes a Short from 0 to 255; byte 1 of the two written bytes is
				// the low byte, so 200 (0x00c8) is stored as -56. Parameter 14001 stores a Byte's
				// signed value as it stands.
				if (data instanceof Short && (param == 14000))
				{
					if (((Short) data).shortValue() >= 0 && ((Short) data).shortValue() <= 255)
					{
						java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
						java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
						dout.writeShort(((Short) data).shortValue());
						raw[0] = bout.toByteArray()[1];
						return raw;
					}
					else
					{
						throw new IllegalArgumentException();
					}
				}
				else if (data instanceof Byte && (param == 14001))
				{
					raw[0] = ((Byte) data).intValue();
					return raw;
				}
				throw new CBISException("");
			case CEisObj.EIS15:
				if (data instanceof String)
				{
					// The limit counts characters. The byte copy below stops at 14 bytes, so a
					// text whose characters take several bytes each is cut short; unused slots
					// stay 0, where __mapData ends the text.
					if (((String) data).length() > 14)
					{
						throw new CBISException("");
					}
					else
					{
						java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
						java.io.DataOutputStream dout = new java.io.DataOutputStream(bout);
						dout.write(((String) data).getBytes());
						for (i = 0; i < (bout.size() > 14 ? 14 : bout.size()); i++)
						{
							raw[i] = bout.toByteArray()[i];
						}
						return raw;
					}
				}
				throw new CBISException("");
			case CEisObj.EIS3:
			case CEisObj.EIS4:
				// time and date are taken as the raw int[], as they are read
				if (data instanceof int[])
					return (int[]) data;
				throw new CBISException("");
			}
			// EIS13 has no encoding here, so no value fits it.
			throw new CBISException("");
		}
		catch (java.io.IOException ex)
		{
			// should not reach here
			throw new CBISException("");
		}
	}

	/**
	 * add an instance of <code>CEisObjListener</code> to the list of specific
	 * objects
	 *
	 * @param listener
	 *            reference to an instance implementing the
	 *            <code>CEisObjListener</code> interface
	 */
	public void addListener(CEisObjListener listener)
	{
		// contains compares with equals, so a second registration of the same listener is ignored.
		if (itemListeners.contains(listener))
			return;
		itemListeners.addElement(listener);
	}

	/**
	 * removes an instance of <code>CEisObjListener</code> from the list of
	 * specific objects
	 *
	 * @param listener
	 *            reference to an instance implementing the
	 *            <code>CEisObjListener</code> interface
	 */
	public void removeListener(CEisObjListener listener)
	{
		// Removing a listener that was never added leaves the list unchanged.
		itemListeners.removeElement(listener);
	}

	/**
	 * returns the name of this object
	 * 
	 * @exception CBISException
	 */
	public synchronized String getName() throws CBISException
	{
		// Like every configuration getter here, this first requires registration and then
		// IC_FLAG_VALID, each failure with its own exception code.
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		return new String(m_name);
	}

	/**
	 * returns the CB object number received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getObjNr() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		return m_nObj;
	}

	/**
	 * returns the datatype received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getDataType() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// A CB01 object always reports DTYPE_1BIT, whatever m_nDataType holds.
		if (m_nVersion == VERSION_CB01)
			return DTYPE_1BIT;
		return m_nDataType;
	}

	/**
	 * returns the set of current flags
	 */
	public synchronized int getFlags()
	{
		return m_flags | m_flagsReg;
	}

	/**
	 * returns the version of this object received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized int getVersion() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		return m_nVersion;
	}

	/**
	 * returns the subobject number of this object received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getSubObj() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// A CB01 object always reports subobject 0.
		if (m_nVersion == VERSION_CB01)
			return 0;
		return m_nSubObj;
	}

	/**
	 * returns the EIS type received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getEisType() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// CB01 reports EIS1 and CB02 the stored type; any other version throws.
		if (m_nVersion == VERSION_CB01)
			return EIS1;
		else if (m_nVersion == VERSION_CB02)
			return m_nEisType;
		throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
	}

	/**
	 * returns the channel received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getChannel() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// Only CB02 objects carry a channel; every other version throws.
		if (m_nVersion == VERSION_CB02)
			return m_nChannel;
		throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
	}

	/**
	 * returns the condition received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getCondition() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if (m_nVersion == VERSION_CB01)
		{
			// map CB01 object types to conditions
			switch (m_nObjType)
			{
			case 0:
				return 0;
			case 33:
				return 17;
			case 40:
				return 16;
			case 41:
				return 255;
			case 161:
				return 49;
			case 162:
				return 50;
			default:
				// unknown object type
				break;
			}
		}
		else if (m_nVersion == VERSION_CB02)
			return m_nCondition;
		throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
	}

	/**
	 * returns the EIS code received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized int getEISCode() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// CB01 reports the fixed code 10; for CB02 this is m_nParam1, the same parameter that
		// picks the signed or unsigned layout in __mapData and __unmapData.
		if (m_nVersion == VERSION_CB01)
			return 10;
		else if (m_nVersion == VERSION_CB02)
			return m_nParam1;
		throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
	}

	/**
	 * returns all group address received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized EIBGroupAddr[] getGroupAddresses()
	throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if (m_nVersion != VERSION_CB02)
			throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
		// The array length comes from m_nGrpAddress, so m_pGroupAddress must hold at least that
		// many entries; a count of 0 yields an empty array.
		EIBGroupAddr[] addr = new EIBGroupAddr[m_nGrpAddress];
		for (int i = 0; i < m_nGrpAddress; i++)
			addr[i] = new EIBGroupAddr(m_pGroupAddress[i]);
		return addr;
	}

	/**
	 * returns the status timestamp received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized Object getStatusTimeStamp() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if (m_nVersion != VERSION_CB02)
			throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
		// Returns null when no status timestamp is flagged. With only the milliseconds bit set the
		// raw long is returned; with only the UTC bit set it is taken as seconds, so 60 becomes a
		// Date one minute after the epoch; with neither bit set the result is null.
		if ((m_flags & IC_FLAG_DATA_TS_STATUS_VALID) == 0)
			return null;
		// The error value is both bits together, so it is tested before either bit alone.
		if ((m_flags & IC_FLAG_TIME_ERROR) == IC_FLAG_TIME_ERROR)
			return new String("Error");
		else if ((m_flags & IC_FLAG_TIME_MS) != 0)
			return new Long(m_timeStampStatus);
		else if ((m_flags & IC_FLAG_TIME_UTC) != 0)
			return new java.util.Date(m_timeStampStatus * 1000L);
		return null;
	}

	/**
	 * returns the timestamp received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized Object getTimeStamp() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if (m_nVersion != VERSION_CB02)
			throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
		// Follows the same order as getStatusTimeStamp but tests IC_FLAG_DATA_TS_VALID and reads
		// m_timeStamp.
		if ((m_flags & IC_FLAG_DATA_TS_VALID) == 0)
			return null;
		if ((m_flags & IC_FLAG_TIME_ERROR) == IC_FLAG_TIME_ERROR)
			return new String("Error");
		else if ((m_flags & IC_FLAG_TIME_MS) != 0)
			return new Long(m_timeStamp);
		else if ((m_flags & IC_FLAG_TIME_UTC) != 0)
			return new java.util.Date(m_timeStamp * 1000L);
		return null;
	}

	/**
	 * returns the apci received from EIS router
	 * 
	 * @exception CBISException
	 */
	public synchronized short getApci() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if (m_nVersion != VERSION_CB02)
			throw new CBISException(CBISException.CBISEX_WRONG_VERSION);
		return m_apci;
	}

	/**
	 * returns an array containing the raw data
	 * 
	 * @exception CBISException
	 */
	public synchronized int[] getDataRaw() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		// Unlike the configuration getters, this also needs IC_FLAG_DATA_VALID; the copy keeps
		// caller changes out of m_data.
		if ((m_flags & IC_FLAG_DATA_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
		int data[] = new int[m_data.length];
		System.arraycopy(m_data, 0, data, 0, m_data.length);
		return data;
	}

	/**
	 * returns an array containing the raw data
	 * 
	 * @exception CBISException
	 * @see de.garremex.cbis.CEisObj#getDataRaw()
	 */
	public synchronized int[] getRawData() throws CBISException
	{
		// Has the same checks and returns the same copy as getDataRaw.
		return getDataRaw();
	}

	/**
	 * returns the value instance matching this objects EIS type
	 * 
	 * @exception CBISException
	 */
	public synchronized Object getData() throws CBISException
	{
		if ((m_flagsReg & ITEM_FLAG_REG) == 0)
			throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
		if ((m_flags & IC_FLAG_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_VALID);
		if ((m_flags & IC_FLAG_DATA_VALID) == 0)
			throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
		// For the types that __mapData returns as the raw array (EIS2 subobjects 3 and 4, EIS3 and
		// EIS4), the result is m_data itself, not a copy as getDataRaw gives.
		return __mapData(m_data, m_nEisType, m_nSubObj, m_nParam1);
	}

	/**
	 * is the object registered
	 */
	public synchronized boolean isRegistered()
	{
		return (m_flagsReg & ITEM_FLAG_REG) != 0;
	}

	/**
	 * is the object valid
	 */
	public synchronized boolean isValid()
	{
		return (m_flagsReg & ITEM_FLAG_REG) == ITEM_FLAG_REG &&
		(m_flags & IC_FLAG_VALID) == IC_FLAG_VALID;
	}

	/**
	 * is the data valid
	 */
	public synchronized boolean isDataValid()
	{
		// Tests registration and the data bit only; IC_FLAG_VALID is not consulted.
		return (m_flagsReg & ITEM_FLAG_REG) == ITEM_FLAG_REG &&
		(m_flags & IC_FLAG_DATA_VALID) == IC_FLAG_DATA_VALID;
	}

	/**
	 * is the object connected to the EIS router
	 */
	public synchronized boolean isConnected()
	{
		return (m_flagsReg & ITEM_FLAG_REG) == ITEM_FLAG_REG &&
		(m_flags & IC_FLAG_CONNECTED) == IC_FLAG_CONNECTED;
	}

	/**
	 * is above valid data acknowledged
	 */
	public synchronized boolean isDataAcked()
	{
		return (m_flagsReg & ITEM_FLAG_REG) == ITEM_FLAG_REG &&
		(m_flags & IC_FLAG_ACKDATA) == IC_FLAG_ACKDATA;
	}

	/**
	 * sets these object to the value passed in, using the raw data array,
	 * (synchronous).
	 * 
	 * @exception CBISException
	 * @exception IllegalArgumentException
	 */
	public boolean setValueRaw(int[] rawData) throws CBISException
	{
		// The checks run under the lock, which is released before m_client is called, so the
		// router request is made without holding this object's monitor.
		synchronized (this)
		{

			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
			// The array must hold at least dtol values: DTYPE_2BYTE needs two, and DTYPE_1BIT
			// rejects a first value of 2 in the next check.
			if (rawData.length < dtol(m_nDataType))
			{
				throw new IllegalArgumentException("setValueRaw : rawData - datatype mismatch");
			}
			else if (m_nDataType < DTYPE_2BYTE && rawData[0] > nByteValid(m_nDataType))
			{
				throw new IllegalArgumentException("setValueRaw : rawData - datatype mismatch");
			}
		}
		// A null reference id and true select the synchronous request.
		return m_client.CBISSetValue(this, rawData, null, true);
	}

	/**
	 * sets these object to the value passed in, using the raw data array,
	 * (asynchronous).
	 * 
	 * @exception CBISException
	 * @exception IllegalArgumentException
	 */
	public boolean setValueRaw(int[] rawData, Object refId) throws CBISException
	{
		synchronized (this)
		{

			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
			if (rawData.length < dtol(m_nDataType))
			{
				throw new IllegalArgumentException("setValueRaw : rawData - datatype mismatch");
			}
			else if (m_nDataType < DTYPE_2BYTE && rawData[0] > nByteValid(m_nDataType))
			{
				throw new IllegalArgumentException("setValueRaw : rawData - datatype mismatch");
			}
		}
		// The caller's reference id and false select the asynchronous request.
		return m_client.CBISSetValue(this, rawData, refId, false);
	}

	/**
	 * returns the value of these object as an array of ints, representing the
	 * raw data (synchronous).
	 * 
	 * @exception CBISException
	 */
	public int[] getValueRaw() throws CBISException
	{
		synchronized (this)
		{
			// Requires registration and a connection but not IC_FLAG_VALID; the values come from
			// m_client, not from m_data.
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		return m_client.CBISGetValue(this, null, true);
	}

	/**
	 * returns the value of these object as an array of ints, representing the
	 * raw data (asynchronous).
	 * 
	 * @exception CBISException
	 */
	public int[] getValueRaw(Object refId) throws CBISException
	{
		synchronized (this)
		{
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		return m_client.CBISGetValue(this, refId, false);
	}

	/**
	 * acknowledge previous notification (synchronous).
	 * 
	 * @return true if successful
	 * @exception CBISException
	 */
	public boolean ackData() throws CBISException
	{
		synchronized (this)
		{
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		// Synchronous acknowledgement; the result is whatever m_client reports.
		return m_client.CBISAckData(this, null, true);
	}

	/**
	 * acknowledge previous notification (asynchronous).
	 * 
	 * @return true if successful
	 * @exception CBISException
	 */
	public boolean ackData(Object refId) throws CBISException
	{
		synchronized (this)
		{
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		return m_client.CBISAckData(this, refId, false);
	}

	/**
	 * initiates a request for the current value (synchronous).
	 * 
	 * @return true if successful
	 * @exception CBISException
	 */
	public boolean requestValue() throws CBISException
	{
		synchronized (this)
		{
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		// Synchronous request; the async overload below passes the reference id and false instead.
		return m_client.CBISRequestValue(this, null, true);
	}

	/**
	 * initiates a request for the current value (asynchronous).
	 * 
	 * @return true if successful
	 * @exception CBISException
	 */
	public boolean requestValue(Object refId) throws CBISException
	{
		synchronized (this)
		{
			if ((m_flagsReg & ITEM_FLAG_REG) == 0)
				throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
			if ((m_flags & IC_FLAG_CONNECTED) == 0)
			{
				throw new CBISException(CBISException.CBISEX_IC_FLAG_CONNECTED);
			}
		}
		return m_client.CBISRequestValue(this, refId, false);
	}

	/**
	 * sets these object to the value passed in (synchronous).
	 * 
	 * @exception CBISException
	 * @exception IllegalArgumentException
	 */
	public boolean setValue(Object data) throws CBISException
	{
		// __unmapData runs before the checks in setValueRaw, so a value of the wrong class throws
		// even when the object is not connected.
		return setValueRaw(__unmapData(data, m_nVersion, m_nEisType, m_nSubObj, m_nParam1));
	}

	/**
	 * sets these object to the value passed in (asynchronous).
	 * 
	 * @exception CBISException
	 * @exception IllegalArgumentException
	 */
	public boolean setValue(Object data, Object refId) throws CBISException
	{
		return setValueRaw(__unmapData(data, m_nVersion, m_nEisType, m_nSubObj, m_nParam1), refId);
	}

	/**
	 * returns the value of these object as matching value instance.
	 * 
	 * @exception CBISException
	 */
	public Object getValue() throws CBISException
	{
		// The raw array from m_client is mapped with this object's stored type, subobject and
		// parameter; a null array maps to null.
		return __mapData(getValueRaw(), m_nEisType, m_nSubObj, m_nParam1);
	}

	/**
	 * returns the value of these object as matching value instance
	 * (asynchronous).
	 * 
	 * @exception CBISException
	 */
	public Object getValue(Object refId) throws CBISException
	{
		return __mapData(getValueRaw(refId), m_nEisType, m_nSubObj, m_nParam1);
	}

	// data fields
	protected int m_hEntry;

	protected int m_hType;

	protected String m_name;

	protected short m_nObj;

	protected short m_nDataType;

	/**
	 * Holds the IC_FLAG bits; getFlags combines them with the registration bits in m_flagsReg.
	 */
	protected int m_flags;

	protected int m_nVersion;

	/**
	 * Sized for the largest data type, 14 bytes, which is also the size __unmapData produces and
	 * getInputStream reads.
	 */
	protected int m_data[] = new int[14];

	/**
	 * Read only by getCondition, and only for CB01 objects.
	 */
	protected short m_nObjType;

	protected short m_nSubObj;

	protected short m_nEisType;

	protected short m_nChannel;

	protected short m_nCondition;

	/**
	 * Chooses between signed and unsigned layouts for EIS10, EIS11 and EIS14, and is reported by
	 * getEISCode.
	 */
	protected int m_nParam1;

	protected short m_nGrpAddress;

	/**
	 * Read as milliseconds or as UTC seconds depending on the time bits in m_flags.
	 */
	protected long m_timeStamp;

	protected long m_timeStampStatus;

	protected short m_apci;

	/**
	 * Only its first m_nGrpAddress entries are read, by getGroupAddresses.
	 */
	protected short m_pGroupAddress[];
}
