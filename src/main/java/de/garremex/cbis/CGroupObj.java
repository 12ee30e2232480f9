/*
 * Represents one bus group address as a registered item. The constructor resolves the address and
 * a CDirectObj for the item's device, then subscribes to that CDirectObj. Write, read and response
 * calls pass the send priority, routing count and address to the CDirectObj, first converting user
 * values to raw bytes when a data type is set. Incoming frames and status arrive through
 * updateData and updateFlags, which fill a cached frame and a flag word under the object's lock.
 * The decoding getters check those flags before reading bits of the frame, and fireEvent relays
 * events to registered listeners.
 */
package de.garremex.cbis;

import java.util.Date;
import java.util.Vector;

public final class CGroupObj extends CBISItem {
    /**
     * Data-type codes for setDataType. The plain numeric codes use single bits, while each
     * composite type from DT_EIBDIMMINGCONTROL on sets 0x2000 plus one distinct higher bit.
     */
    public static final int DT_NONE = 0x0000;
    public static final int DT_BOOL = 0x8000;
    public static final int DT_UI1 = 0x0001;
    public static final int DT_UI2 = 0x0002;
    public static final int DT_UI4 = 0x0004;
    public static final int DT_I1 = 0x0010;
    public static final int DT_I2 = 0x0020;
    public static final int DT_I4 = 0x0040;
    public static final int DT_R4 = 0x0100;
    public static final int DT_EIBDIMMINGCONTROL = 0x12000;
    public static final int DT_EIBTIME = 0x22000;
    public static final int DT_EIBDATE = 0x42000;
    public static final int DT_EIBVALUE = 0x82000;
    public static final int DT_EIBACCESS = 0x102000;
    public static final int DT_EISPRIORITYCONTROL = 0x202000;
    public static final int DT_STRING = 0x402000;
    /**
     * Splits the flag word: the low 8 bits are kept by this object, and the remaining bits come
     * from the CDirectObj.
     */
    private static final int FLAGMASK = 255;
    /**
     * Send defaults; setSendPriority limits the priority to 0..3 and setSendRoutingCount limits
     * the routing count to 0..7.
     */
    private int m_priority = 3;
    private int m_routingCount = 6;
    private Vector m_groupListeners;
    protected CDirectObj m_directObj;
    /**
     * Cache of the last accepted frame, indexed by byte position. updateData overwrites only as
     * many leading entries as the new frame has, so a shorter frame leaves older trailing bytes in
     * place.
     */
    private int[] m_rawData = new int[30];
    /**
     * The low 8 bits hold local data state such as valid, initialized and time-stamp bits.
     * updateFlags also stores the upper bits, but getFlags reads those from the CDirectObj
     * instead.
     */
    private int m_flags;
    /**
     * getTimeStamp reads this as milliseconds or as seconds, depending on the time flags.
     */
    private long m_timeStamp;
    EIBGroupAddr m_groupAddr;
    /**
     * Zero (DT_NONE) means values pass through unconverted; any other value is a code already
     * normalized by _normConnex.
     */
    int m_nConnexType = 0;

    protected CGroupObj(CBISRegistration registration, String itemName, CBISClient client) {
        super(registration, itemName);
        // The address is fixed here for sending, while getGroupAddr builds a fresh one from the
        // registration on each call.
        m_groupAddr = new EIBGroupAddr(registration.getItem(itemName));
        // Registration and connection state are read from this CDirectObj rather than kept
        // locally.
        m_directObj = client.addDirectObj(m_registrator.getDevice(itemName));
        // Subscribing lets the CDirectObj deliver frames, flags and events to this object.
        m_directObj.addGListener(this);
        m_groupListeners = new Vector();
    }

    public boolean writeRequest(Object uData) throws CBISException {
        Object uData2;
        // With a data type set, uData must be the Java class _umapConnex expects for that type, or
        // a CBISException is thrown before anything is sent.
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        return m_directObj.writeRequest(m_priority, m_routingCount, m_groupAddr, uData2);
    }

    public boolean writeRequest(Object uData, Object hintData) throws CBISException {
        Object uData2;
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        // The hint is wrapped together with this object's group address as a short key.
        return m_directObj.writeRequest(m_priority, m_routingCount, m_groupAddr, uData2, new CHintEx(new Short(m_groupAddr.shortValue()), hintData));
    }

    /**
     * Reads carry no value, so no data-type conversion applies.
     */
    public boolean readRequest() throws CBISException {
        return m_directObj.readRequest(m_priority, m_routingCount, m_groupAddr);
    }

    public boolean readRequest(Object hintData) throws CBISException {
        return m_directObj.readRequest(m_priority, m_routingCount, m_groupAddr, new CHintEx(new Short(m_groupAddr.shortValue()), hintData));
    }

    /**
     * Applies the same conversion as writeRequest, then sends the value as a response on this
     * group.
     */
    public boolean readResponse(Object uData) throws CBISException {
        Object uData2;
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        return m_directObj.readResponse(m_priority, m_routingCount, m_groupAddr, uData2);
    }

    public boolean readResponse(Object uData, Object hintData) throws CBISException {
        Object uData2;
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        return m_directObj.readResponse(m_priority, m_routingCount, m_groupAddr, uData2, new CHintEx(new Short(m_groupAddr.shortValue()), hintData));
    }

    public synchronized int getFlags() {
        // Merges both sources. For example, direct flags 0x1234FF and local flags 0x41 give
        // 0x123400 | 0x41 = 0x123441.
        return (this.m_directObj.getFlags() & ~FLAGMASK) | (this.m_flags & FLAGMASK);
    }

    public synchronized short getRoutingCount() throws CBISException {
        int flags = getFlags();
        // Every frame decoder repeats these three checks: the item must be registered, the LLPT
        // flag must be set and the cached frame must be valid. Each failure raises its own
        // exception code.
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // Takes bits 4..6 of byte 7. For example, byte 7 = 0x61 gives 0x60 >> 4 = 6.
            return (short) ((this.m_rawData[7] & 0x70) >> 4);
        }
    }

    public synchronized short getPriority() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // Takes bits 2..3 of byte 2. For example, 0x0C gives 3.
            return (short) ((this.m_rawData[2] >> 2) & 3);
        }
    }

    public synchronized short getLength() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // Takes the low nibble of byte 7; for 0x61 this is 1.
            return (short) (this.m_rawData[7] & 0x0f);
        }
    }

    public synchronized boolean getConfirmError() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else if (this.m_rawData[1] == CDirectObj.L_DATA_CONFIRMATION) {
            return (this.m_rawData[2] & 1) != 0;
        } else {
            throw new CBISException(CBISException.CBISEX_CONFIRMATION);
        }
    }

    public synchronized short getService() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // Builds a 4-bit code from the low 2 bits of byte 8 and the top 2 bits of byte 9. For
            // example, byte 8 = 0x00 and byte 9 = 0x80 give (0 << 2) | 2 = 2.
            return (short) (((this.m_rawData[8] & 3) << 2) | ((this.m_rawData[9] & 0xC0) >> 6));
        }
    }

    public synchronized Object getTimeStamp() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else if ((this.m_flags & CEisObj.IC_FLAG_TIME_ERROR) == CEisObj.IC_FLAG_TIME_ERROR) {
            return new String("Error");
        } else if ((this.m_flags & CEisObj.IC_FLAG_TIME_MS) != 0) {
            return new Long(this.m_timeStamp);
        } else {
            if ((this.m_flags & CEisObj.IC_FLAG_TIME_UTC) != 0) {
                // Scales seconds to milliseconds; for example, 1000 becomes a Date 1,000,000 ms
                // after the epoch. With neither time flag set, the method returns null.
                return new Date(this.m_timeStamp * 1000);
            }
            return null;
        }
    }

    public synchronized Object getData() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // The length nibble includes the byte at index 9, so only nLen - 1 bytes follow it.
            int nLen = this.m_rawData[7] & 0x0f;
            // A one-byte payload is passed on as an Integer. Only DT_NONE and the Integer-taking
            // types (DT_BOOL, DT_EIBDIMMINGCONTROL, DT_EISPRIORITYCONTROL) convert it; the
            // array-based types throw.
            if (nLen == 1) {
                // a single-byte payload is carried in the low 6 bits of the APCI byte
                return _mapConnex(this.m_nConnexType, new Integer(this.m_rawData[9] & 0x3f));
            } else if (nLen <= 15) {
                // For example, nLen = 3 copies the two bytes at indices 10 and 11.
                int[] dataBytes = new int[nLen - 1];
                System.arraycopy(this.m_rawData, 10, dataBytes, 0, nLen - 1);
                return _mapConnex(this.m_nConnexType, dataBytes);
            } else {
                throw new IllegalStateException("CGroupObj : getData");
            }
        }
    }

    public boolean isRegistered() {
        return this.m_directObj.isRegistered();
    }

    public boolean isDirectMode() {
        return this.m_directObj.isDirectMode();
    }

    /**
     * Reads only the local bits, with no registration or LLPT check, unlike the decoding getters.
     */
    public synchronized boolean isDataValid() {
        return (this.m_flags & CEisObj.IC_FLAG_DATA_VALID) != 0;
    }

    public synchronized boolean isDataInitialized() {
        return (this.m_flags & CEisObj.IC_FLAG_DATA_INIT) != 0;
    }

    public boolean isConnected() {
        return this.m_directObj.isConnected();
    }

    public synchronized boolean isConfirm() {
        // True only while the cached frame is valid and is a confirmation.
        return (this.m_flags & CEisObj.IC_FLAG_DATA_VALID) != 0 && this.m_rawData[1] == CDirectObj.L_DATA_CONFIRMATION;
    }

    public synchronized boolean hasTimeStamp() {
        return (this.m_flags & CEisObj.IC_FLAG_DATA_TS_VALID) != 0;
    }

    public synchronized EIBGroupAddr getGroupAddr() {
        // Built from the registration on each call rather than returning the address fixed at
        // construction.
        return new EIBGroupAddr(this.m_registrator.getItem(this.m_registrationName));
    }

    public synchronized EIBPhysicalAddr getPhysicalAddr() throws CBISException {
        int flags = getFlags();
        if ((ITEM_FLAG_REG & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_ITEM_FLAG_REG);
        } else if ((CEisObj.IC_FLAG_LLPT & flags) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_LLPT);
        } else if ((flags & CEisObj.IC_FLAG_DATA_VALID) == 0) {
            throw new CBISException(CBISException.CBISEX_IC_FLAG_DATA_VALID);
        } else {
            // Bytes 3 and 4 form the address, high byte first. For example, 0x11 and 0x05 give
            // 0x1105.
            return new EIBPhysicalAddr((this.m_rawData[3] << 8) | this.m_rawData[4]);
        }
    }

    public synchronized byte getSendRoutingCount() {
        // The setter keeps the value within 0..7, so the mask never changes it.
        return (byte) (this.m_routingCount & 255);
    }

    public synchronized void setSendRoutingCount(int nRoutingCount) {
        if (nRoutingCount < 0 || nRoutingCount > 7) {
            throw new IllegalArgumentException("CGroupObj.setSendRoutingCount : routingCount not in range [0..7]");
        }
        // Applies from the next send onward; the setter itself sends nothing.
        this.m_routingCount = nRoutingCount;
    }

    public synchronized byte getSendPriority() {
        return (byte) (this.m_priority & 255);
    }

    public synchronized void setSendPriority(int nPriority) {
        if (nPriority < 0 || nPriority > 3) {
            throw new IllegalArgumentException("CGroupObj.setSendPriority : priority not in range [0..3]");
        }
        this.m_priority = nPriority;
    }

    public synchronized void setDataType(int nConnexType) {
        // An unknown code silently becomes DT_NONE, which turns conversion off rather than
        // failing.
        this.m_nConnexType = _normConnex(nConnexType);
    }

    public synchronized int getDataType() {
        return this.m_nConnexType;
    }

    @Override
    protected int getCBISClassID() {
        return CBISClient.CBIS_CLASS_IC;
    }

    public void addListener(CGroupObjListener groupListener) {
        // Duplicates are ignored. A newly added listener gets onStatus at once, so it sees the
        // current state without waiting for an event.
        if (!this.m_groupListeners.contains(groupListener)) {
            this.m_groupListeners.addElement(groupListener);
            groupListener.onStatus(this);
        }
    }

    public void removeListener(CGroupObjListener groupListener) {
        // A removal during dispatch does not change the current fireEvent pass, which iterates a
        // copy.
        this.m_groupListeners.removeElement(groupListener);
    }

    @Override
    protected void fireEvent(int eventID, CHint hint) {
        // The copy lets callbacks add or remove listeners without disturbing this loop.
        Vector listeners = (Vector) this.m_groupListeners.clone();
        // m_bNotify stays true for the whole loop and is reset only after every listener has run.
        this.m_bNotify = true;
        for (int i = 0; i < listeners.size(); i++) {
            CGroupObjListener groupListener = (CGroupObjListener) listeners.elementAt(i);
            // Any other event ID reaches no listener. Only onUpdateUI receives the hint.
            switch (eventID) {
                case CDirectObj.EVENT_INDICATION:
                    groupListener.onIndication(this);
                    break;
                case CDirectObj.EVENT_CONFIGURATION:
                    groupListener.onConfiguration(this);
                    break;
                case CDirectObj.EVENT_STATUS:
                    groupListener.onStatus(this);
                    break;
                case CDirectObj.EVENT_UPDATE_UI:
                    groupListener.onUpdateUI(this, hint);
                    break;
                case CDirectObj.EVENT_CONFIRM:
                    groupListener.onConfirm(this);
                    break;
            }
        }
        this.m_bNotify = false;
    }

    /**
     * Converts raw bus data to a user value according to the data type. Multi-byte types need an
     * int[], while DT_BOOL, DT_EIBDIMMINGCONTROL and DT_EISPRIORITYCONTROL need an Integer, which
     * is wrapped in a one-element array first. Signed and unsigned pairs share a codec and differ
     * only in the last argument. A wrong input class or an unknown type ends in a CBISException
     * with an empty message.
     */
    protected static Object _mapConnex(int nConnexType, Object rData) throws CBISException {
        int[] iData = new int[1];
        switch (nConnexType) {
            case DT_NONE:
                // Returns the raw value unchanged: an Integer or an int[], depending on the
                // payload length.
                return rData;
            case DT_UI1:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS14, 0, 14000);
                }
                break;
            case DT_UI2:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS10, 0, 10000);
                }
                break;
            case DT_UI4:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS11, 0, 11000);
                }
                break;
            case DT_I1:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS14, 0, 14001);
                }
                break;
            case DT_I2:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS10, 0, 10001);
                }
                break;
            case DT_I4:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS11, 0, 11001);
                }
                break;
            case DT_R4:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS9, 0, 0);
                }
                break;
            case DT_BOOL:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, CEisObj.EIS1, 0, 0);
                }
                break;
            case DT_EIBDIMMINGCONTROL:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, CEisObj.EIS2, 1, 0);
                }
                break;
            case DT_EIBTIME:
                if (rData instanceof int[]) {
                    // Time and date are returned as raw arrays, without decoding.
                    return rData;
                }
                break;
            case DT_EIBDATE:
                if (rData instanceof int[]) {
                    return rData;
                }
                break;
            case DT_EIBVALUE:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS5, 0, 0);
                }
                break;
            case DT_EIBACCESS:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS12, 0, 0);
                }
                break;
            case DT_EISPRIORITYCONTROL:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, CEisObj.EIS8, 1, 0);
                }
                break;
            case DT_STRING:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, CEisObj.EIS15, 0, 0);
                }
                break;
        }
        throw new CBISException("");
    }

    /**
     * Converts a user value to raw bus data, the inverse of _mapConnex. Each type demands one Java
     * class, for example Short for DT_UI1 and DT_I2, Integer for DT_UI2 and DT_I4, Long for DT_UI4
     * and Float for DT_R4. A null value matches none of them. The leading codec bytes are copied
     * into an array of fixed size from 1 to 4, while single-byte types return an Integer. DT_NONE
     * has no case and throws, so callers convert only for a non-zero type.
     */
    protected static Object _umapConnex(int nConnexType, Object uData) throws CBISException {
        switch (nConnexType) {
            case DT_UI1:
                if (uData instanceof Short) {
                    int[] iData = new int[1];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS14, 0, 14000), 0, iData, 0, 1);
                    return iData;
                }
                break;
            case DT_UI2:
                if (uData instanceof Integer) {
                    int[] iData2 = new int[2];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS10, 0, 10000), 0, iData2, 0, 2);
                    return iData2;
                }
                break;
            case DT_UI4:
                if (uData instanceof Long) {
                    int[] iData3 = new int[4];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS11, 0, 11000), 0, iData3, 0, 4);
                    return iData3;
                }
                break;
            case DT_I1:
                if (uData instanceof Byte) {
                    int[] iData4 = new int[1];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS14, 0, 14001), 0, iData4, 0, 1);
                    return iData4;
                }
                break;
            case DT_I2:
                if (uData instanceof Short) {
                    int[] iData5 = new int[2];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS10, 0, 10001), 0, iData5, 0, 2);
                    return iData5;
                }
                break;
            case DT_I4:
                if (uData instanceof Integer) {
                    int[] iData6 = new int[4];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS11, 0, 11001), 0, iData6, 0, 4);
                    return iData6;
                }
                break;
            case DT_R4:
                if (uData instanceof Float) {
                    int[] iData7 = new int[4];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS9, 0, 0), 0, iData7, 0, 4);
                    return iData7;
                }
                break;
            case DT_BOOL:
                if (uData instanceof Boolean) {
                    return new Integer(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS1, 0, 0)[0]);
                }
                break;
            case DT_EIBDIMMINGCONTROL:
                if (uData instanceof EIBDimmingControl) {
                    return new Integer(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS2, 1, 0)[0]);
                }
                break;
            case DT_EIBTIME:
                // Any non-null value passes this test, and three bytes of the codec output are
                // kept.
                if (uData instanceof Object) {
                    int[] iData8 = new int[3];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS3, 0, 0), 0, iData8, 0, 3);
                    return iData8;
                }
                break;
            case DT_EIBDATE:
                if (uData instanceof Object) {
                    int[] iData9 = new int[3];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS4, 0, 0), 0, iData9, 0, 3);
                    return iData9;
                }
                break;
            case DT_EIBVALUE:
                if (uData instanceof EIBValue) {
                    int[] iData10 = new int[2];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS5, 0, 0), 0, iData10, 0, 2);
                    return iData10;
                }
                break;
            case DT_EIBACCESS:
                if (uData instanceof EIBAccess) {
                    int[] iData11 = new int[4];
                    System.arraycopy(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS12, 0, 0), 0, iData11, 0, 4);
                    return iData11;
                }
                break;
            case DT_EISPRIORITYCONTROL:
                if (uData instanceof EISPriorityControl) {
                    return new Integer(CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS8, 1, 0)[0]);
                }
                break;
            case DT_STRING:
                if (uData instanceof String) {
                    // Strings return the codec array as is, so their length is not fixed.
                    return CEisObj.__unmapData(uData, CEisObj.VERSION_CB02, CEisObj.EIS15, 0, 0);
                }
                break;
        }
        throw new CBISException("");
    }

    /**
     * Keeps each known code and maps any other value, including combined bits, to DT_NONE. For
     * example, 0x0003 becomes 0.
     */
    protected static int _normConnex(int nConnexType) {
        int nReturnType = 0;
        switch (nConnexType) {
            case DT_NONE:
                nReturnType = DT_NONE;
                break;
            case DT_UI1:
                nReturnType = DT_UI1;
                break;
            case DT_UI2:
                nReturnType = DT_UI2;
                break;
            case DT_UI4:
                nReturnType = DT_UI4;
                break;
            case DT_I1:
                nReturnType = DT_I1;
                break;
            case DT_I2:
                nReturnType = DT_I2;
                break;
            case DT_I4:
                nReturnType = DT_I4;
                break;
            case DT_R4:
                nReturnType = DT_R4;
                break;
            case DT_BOOL:
                nReturnType = DT_BOOL;
                break;
            case DT_EIBDIMMINGCONTROL:
                nReturnType = DT_EIBDIMMINGCONTROL;
                break;
            case DT_EIBTIME:
                nReturnType = DT_EIBTIME;
                break;
            case DT_EIBDATE:
                nReturnType = DT_EIBDATE;
                break;
            case DT_EIBVALUE:
                nReturnType = DT_EIBVALUE;
                break;
            case DT_EIBACCESS:
                nReturnType = DT_EIBACCESS;
                break;
            case DT_EISPRIORITYCONTROL:
                nReturnType = DT_EISPRIORITYCONTROL;
                break;
            case DT_STRING:
                nReturnType = DT_STRING;
                break;
        }
        return nReturnType;
    }

    /**
     * Precondition: rawData holds at least 10 entries, since bytes 8 and 9 are read, and at most
     * 30, the size of the cache.
     */
    protected synchronized void updateData(int[] rawData, int flagMask, long timeStamp) {
        // frames carrying a read request (service 0) are ignored
        if ((((rawData[8] & 3) << 2) | ((rawData[9] & 0xC0) >> 6)) != 0) {
            // The time-stamp bits are replaced from flagMask and the other local bits are kept.
            this.m_flags &= ~(CEisObj.IC_FLAG_DATA_TS_VALID | CEisObj.IC_FLAGS_TIME);
            this.m_flags |= (CEisObj.IC_FLAG_DATA_TS_VALID | CEisObj.IC_FLAGS_TIME) & flagMask;
            this.m_timeStamp = timeStamp;
            System.arraycopy(rawData, 0, this.m_rawData, 0, rawData.length);
            // Unlike DATA_VALID, this bit is not cleared by a confirmation that has its error bit
            // set.
            this.m_flags |= CEisObj.IC_FLAG_DATA_INIT;
            // A confirmation with its error bit set invalidates the data; any other accepted frame
            // validates it.
            if (this.m_rawData[1] == CDirectObj.L_DATA_CONFIRMATION && (this.m_rawData[2] & 1) != 0) {
                this.m_flags &= ~CEisObj.IC_FLAG_DATA_VALID;
            } else {
                this.m_flags |= CEisObj.IC_FLAG_DATA_VALID;
            }
        }
    }

    protected synchronized void updateFlags(long flags) {
        // Keeps the local low bits and replaces the upper ones. For example, local 0x41 with flags
        // 0x123400 gives 0x123441.
        this.m_flags &= FLAGMASK;
        this.m_flags |= (int) flags & ~FLAGMASK;
        // Local state survives only when LLPT and CONNECTED are set and VALID and ERROR are clear;
        // otherwise the valid, initialized and time-stamp bits are dropped.
        if ((flags & (CEisObj.IC_FLAG_ERROR | CEisObj.IC_FLAG_VALID | CEisObj.IC_FLAG_LLPT | CEisObj.IC_FLAG_CONNECTED))
                != (CEisObj.IC_FLAG_LLPT | CEisObj.IC_FLAG_CONNECTED)) {
            this.m_flags &= ~FLAGMASK;
        }
    }
}
