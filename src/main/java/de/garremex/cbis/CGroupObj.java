package de.garremex.cbis;

import java.util.Date;
import java.util.Vector;

/**
 * Group object bound to one group address. It sends through the shared CDirectObj, keeps the last
 * accepted frame in m_rawData and decodes fields from it on demand.
 */
public final class CGroupObj extends CBISItem {
    /**
     * Data-type codes accepted by setDataType. The same values select the conversion in _mapConnex
     * and _umapConnex, and 0 means no conversion.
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
    private static final int FLAGMASK = 255;
    /**
     * Defaults used for every send. The setters keep priority in 0..3 and routing count in 0..7.
     */
    private int m_priority = 3;
    private int m_routingCount = 6;
    private Vector m_groupListeners;
    protected CDirectObj m_directObj;
    /**
     * Last accepted frame. updateData copies into it, so incoming frames may not exceed 30
     * entries.
     */
    private int[] m_rawData = new int[30];
    /**
     * The low 8 bits are local data state: 1 valid, 2 initialized, 8 time stamp present, 64 time
     * stamp in seconds, 128 raw time-stamp value.
     */
    private int m_flags;
    private long m_timeStamp;
    EIBGroupAddr m_groupAddr;
    int m_nConnexType = 0;

    /**
     * The send address is fixed here from the registration, and this object registers as a group
     * listener on the direct object for the item's device.
     */
    protected CGroupObj(CBISRegistration registration, String itemName, CBISClient client) {
        super(registration, itemName);
        m_groupAddr = new EIBGroupAddr(registration.getItem(itemName));
        m_directObj = client.addDirectObj(m_registrator.getDevice(itemName));
        m_directObj.addGListener(this);
        m_groupListeners = new Vector();
    }

    /**
     * With a data type set, the value is converted to frame form first, so a value of the wrong
     * class throws CBISException before anything is sent.
     */
    public boolean writeRequest(Object uData) throws CBISException {
        Object uData2;
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        return m_directObj.writeRequest(m_priority, m_routingCount, m_groupAddr, uData2);
    }

    /**
     * The hint is sent keyed by this group address, so it can be matched back to this object.
     */
    public boolean writeRequest(Object uData, Object hintData) throws CBISException {
        Object uData2;
        if (m_nConnexType != 0) {
            uData2 = _umapConnex(m_nConnexType, uData);
        } else {
            uData2 = uData;
        }
        return m_directObj.writeRequest(m_priority, m_routingCount, m_groupAddr, uData2, new CHintEx(new Short(m_groupAddr.shortValue()), hintData));
    }

    public boolean readRequest() throws CBISException {
        return m_directObj.readRequest(m_priority, m_routingCount, m_groupAddr);
    }

    public boolean readRequest(Object hintData) throws CBISException {
        return m_directObj.readRequest(m_priority, m_routingCount, m_groupAddr, new CHintEx(new Short(m_groupAddr.shortValue()), hintData));
    }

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
        // The upper 24 bits come live from the direct object; the low 8 bits are this object's
        // data state.
        return (this.m_directObj.getFlags() & -256) | (this.m_flags & 255);
    }

    /**
     * Like the other frame getters, this needs flags 0x20000 (error 1) and 0x800 (error 7) and
     * valid data (error 3). Routing count is bits 4..6 of byte 7, so 0x63 gives 6.
     */
    public synchronized short getRoutingCount() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            return (short) ((this.m_rawData[7] & 112) >> 4);
        }
    }

    public synchronized short getPriority() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            // Priority is bits 2..3 of byte 2, so 0xBC gives 3.
            return (short) ((this.m_rawData[2] >> 2) & 3);
        }
    }

    public synchronized short getLength() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            // Length is the low nibble of byte 7, so 0x63 gives 3: the APCI byte plus two data
            // bytes.
            return (short) (this.m_rawData[7] & 15);
        }
    }

    public synchronized boolean getConfirmError() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else if (this.m_rawData[1] == 62) {
            return (this.m_rawData[2] & 1) != 0;
        } else {
            throw new CBISException(8);
        }
    }

    public synchronized short getService() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            // The four-bit service is the low two bits of byte 8 followed by the top two bits of
            // byte 9. Byte 8 = 0x00 with byte 9 = 0x80 gives 2, and with 0x40 gives 1.
            return (short) (((this.m_rawData[8] & 3) << 2) | ((this.m_rawData[9] & 192) >> 6));
        }
    }

    public synchronized Object getTimeStamp() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else if ((this.m_flags & 192) == 192) {
            return new String("Error");
        } else if ((this.m_flags & 128) != 0) {
            return new Long(this.m_timeStamp);
        } else {
            if ((this.m_flags & 64) != 0) {
                return new Date(this.m_timeStamp * 1000);
            }
            return null;
        }
    }

    public synchronized Object getData() throws CBISException {
        Object _mapConnex;
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            // The low nibble caps the length at 15.
            int nLen = this.m_rawData[7] & 15;
            // A one-byte payload reaches _mapConnex as an Integer, so only type 0 or the boolean,
            // dimming and priority types accept it.
            if (nLen == 1) {
                // a single-byte payload is carried in the low 6 bits of the APCI byte
                _mapConnex = _mapConnex(this.m_nConnexType, new Integer(this.m_rawData[9] & 63));
            } else if (nLen <= 15) {
                // Longer payloads start at byte 10 and take nLen - 1 bytes, so length 3 yields
                // bytes 10 and 11 as an int[].
                int[] DataBytes = new int[(nLen - 1)];
                System.arraycopy(this.m_rawData, 10, DataBytes, 0, nLen - 1);
                _mapConnex = _mapConnex(this.m_nConnexType, DataBytes);
            } else {
                throw new IllegalStateException("CGroupObj : getData");
            }
        }
        return _mapConnex;
    }

    public boolean isRegistered() {
        return this.m_directObj.isRegistered();
    }

    public boolean isDirectMode() {
        return this.m_directObj.isDirectMode();
    }

    public synchronized boolean isDataValid() {
        // updateData clears this bit for a confirmation with its error bit set, and updateFlags
        // clears it unless the status bits match.
        return (this.m_flags & 1) != 0;
    }

    public synchronized boolean isDataInitialized() {
        return (this.m_flags & 2) != 0;
    }

    public boolean isConnected() {
        return this.m_directObj.isConnected();
    }

    public synchronized boolean isConfirm() {
        // A failed confirmation clears the valid bit, so this is true only for a successful
        // confirmation.
        return (this.m_flags & 1) == 1 && this.m_rawData[1] == 62;
    }

    public synchronized boolean hasTimeStamp() {
        return (this.m_flags & 8) != 0;
    }

    public synchronized EIBGroupAddr getGroupAddr() {
        // Built from the registration on each call; sends use m_groupAddr, which is fixed in the
        // constructor.
        return new EIBGroupAddr(this.m_registrator.getItem(this.m_registrationName));
    }

    public synchronized EIBPhysicalAddr getPhysicalAddr() throws CBISException {
        int flags = getFlags();
        if ((131072 & flags) == 0) {
            throw new CBISException(1);
        } else if ((2048 & flags) == 0) {
            throw new CBISException(7);
        } else if ((flags & 1) == 0) {
            throw new CBISException(3);
        } else {
            // Byte 3 is the high byte and byte 4 the low byte, so 0x11 and 0x05 give 0x1105.
            return new EIBPhysicalAddr((this.m_rawData[3] << 8) | this.m_rawData[4]);
        }
    }

    public synchronized byte getSendRoutingCount() {
        return (byte) (this.m_routingCount & 255);
    }

    public synchronized void setSendRoutingCount(int nRoutingCount) {
        // The routing count is a 3-bit field (mask 0x70 in byte 7), hence 0..7.
        if (nRoutingCount < 0 || nRoutingCount > 7) {
            throw new IllegalArgumentException("CGroupObj.setSendRoutingCount : routingCount not in range [0..7]");
        }
        this.m_routingCount = nRoutingCount;
    }

    public synchronized byte getSendPriority() {
        return (byte) (this.m_priority & 255);
    }

    public synchronized void setSendPriority(int nPriority) {
        // Priority is a 2-bit field, hence 0..3.
        if (nPriority < 0 || nPriority > 3) {
            throw new IllegalArgumentException("CGroupObj.setSendPriority : priority not in range [0..3]");
        }
        this.m_priority = nPriority;
    }

    public synchronized void setDataType(int nConnexType) {
        // Unknown codes become 0, which turns conversion off instead of failing at send time.
        this.m_nConnexType = _normConnex(nConnexType);
    }

    public synchronized int getDataType() {
        return this.m_nConnexType;
    }

    @Override // de.garremex.cbis.CBISItem
    protected int getCBISClassID() {
        return 6;
    }

    public void addListener(CGroupObjListener groupListener) {
        // Duplicates are ignored. A newly added listener gets onStatus at once, so it starts from
        // the current state.
        if (!this.m_groupListeners.contains(groupListener)) {
            this.m_groupListeners.addElement(groupListener);
            groupListener.onStatus(this);
        }
    }

    public void removeListener(CGroupObjListener groupListener) {
        // Removing a listener that is not registered has no effect.
        this.m_groupListeners.removeElement(groupListener);
    }

    @Override // de.garremex.cbis.CBISItem
    protected void fireEvent(int eventID, CHint hint) {
        // Iterating a copy lets callbacks add or remove listeners without disturbing this loop.
        Vector events = (Vector) this.m_groupListeners.clone();
        this.m_bNotify = true;
        for (int i = 0; i < events.size(); i++) {
            CGroupObjListener groupListener = (CGroupObjListener) events.elementAt(i);
            // IDs 1, 3, 4, 5 and 6 map to callbacks; any other ID reaches no listener. Only
            // onUpdateUI receives the hint.
            switch (eventID) {
                case 1:
                    groupListener.onIndication(this);
                    break;
                case 3:
                    groupListener.onConfiguration(this);
                    break;
                case 4:
                    groupListener.onStatus(this);
                    break;
                case 5:
                    groupListener.onUpdateUI(this, hint);
                    break;
                case 6:
                    groupListener.onConfirm(this);
                    break;
            }
        }
        this.m_bNotify = false;
    }

    /**
     * Converts frame data to a user value. Each type accepts one input shape, int[] or Integer. A
     * wrong shape or an unknown type falls through to a CBISException with an empty message.
     */
    protected static Object _mapConnex(int nConnexType, Object rData) throws CBISException {
        // One-element buffer for the cases that take an Integer.
        int[] iData = new int[1];
        switch (nConnexType) {
            case 0:
                return rData;
            case 1:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 14, 0, 14000);
                }
                break;
            case 2:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 10, 0, 10000);
                }
                break;
            case 4:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 11, 0, 11000);
                }
                break;
            case 16:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 14, 0, 14001);
                }
                break;
            case 32:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 10, 0, 10001);
                }
                break;
            case 64:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 11, 0, 11001);
                }
                break;
            case 256:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 9, 0, 0);
                }
                break;
            case 32768:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, 1, 0, 0);
                }
                break;
            case 73728:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, 2, 1, 0);
                }
                break;
            case 139264:
                // Time and date are returned as the raw byte array.
                if (rData instanceof int[]) {
                    return rData;
                }
                break;
            case 270336:
                if (rData instanceof int[]) {
                    return rData;
                }
                break;
            case 532480:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 5, 0, 0);
                }
                break;
            case 1056768:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 12, 0, 0);
                }
                break;
            case 2105344:
                if (rData instanceof Integer) {
                    iData[0] = ((Integer) rData).intValue();
                    return CEisObj.__mapData(iData, 8, 1, 0);
                }
                break;
            case 4202496:
                if (rData instanceof int[]) {
                    return CEisObj.__mapData((int[]) rData, 15, 0, 0);
                }
                break;
        }
        throw new CBISException("");
    }

    /**
     * Converts a user value to frame data and accepts exactly one Java class per type. null never
     * matches, so it throws CBISException just like a wrong class.
     */
    protected static Object _umapConnex(int nConnexType, Object uData) throws CBISException {
        switch (nConnexType) {
            case 1:
                // Unsigned types take a wider class than signed types of the same size, e.g. Short
                // here against Byte for type 16.
                if (uData instanceof Short) {
                    int[] sDest = CEisObj.__unmapData(uData, 2, 14, 0, 14000);
                    int[] iData = new int[1];
                    // Each array result is cut to the type's byte count: 1, 2 or 4 for numbers, 3
                    // for time and date, 2 for value, 4 for access.
                    System.arraycopy(sDest, 0, iData, 0, 1);
                    return iData;
                }
                break;
            case 2:
                if (uData instanceof Integer) {
                    int[] sDest2 = CEisObj.__unmapData(uData, 2, 10, 0, 10000);
                    int[] iData2 = new int[2];
                    System.arraycopy(sDest2, 0, iData2, 0, 2);
                    return iData2;
                }
                break;
            case 4:
                if (uData instanceof Long) {
                    int[] sDest3 = CEisObj.__unmapData(uData, 2, 11, 0, 11000);
                    int[] iData3 = new int[4];
                    System.arraycopy(sDest3, 0, iData3, 0, 4);
                    return iData3;
                }
                break;
            case 16:
                if (uData instanceof Byte) {
                    int[] sDest4 = CEisObj.__unmapData(uData, 2, 14, 0, 14001);
                    int[] iData4 = new int[1];
                    System.arraycopy(sDest4, 0, iData4, 0, 1);
                    return iData4;
                }
                break;
            case 32:
                if (uData instanceof Short) {
                    int[] sDest5 = CEisObj.__unmapData(uData, 2, 10, 0, 10001);
                    int[] iData5 = new int[2];
                    System.arraycopy(sDest5, 0, iData5, 0, 2);
                    return iData5;
                }
                break;
            case 64:
                if (uData instanceof Integer) {
                    int[] sDest6 = CEisObj.__unmapData(uData, 2, 11, 0, 11001);
                    int[] iData6 = new int[4];
                    System.arraycopy(sDest6, 0, iData6, 0, 4);
                    return iData6;
                }
                break;
            case 256:
                if (uData instanceof Float) {
                    int[] sDest7 = CEisObj.__unmapData(uData, 2, 9, 0, 0);
                    int[] iData7 = new int[4];
                    System.arraycopy(sDest7, 0, iData7, 0, 4);
                    return iData7;
                }
                break;
            case 32768:
                if (uData instanceof Boolean) {
                    // Boolean, dimming and priority return element 0 as an Integer, the same form
                    // getData produces for one-byte payloads.
                    return new Integer(CEisObj.__unmapData(uData, 2, 1, 0, 0)[0]);
                }
                break;
            case 73728:
                if (uData instanceof EIBDimmingControl) {
                    return new Integer(CEisObj.__unmapData(uData, 2, 2, 1, 0)[0]);
                }
                break;
            case 139264:
                // Any non-null object passes this check.
                if (uData instanceof Object) {
                    int[] sDest8 = CEisObj.__unmapData(uData, 2, 3, 0, 0);
                    int[] iData8 = new int[3];
                    System.arraycopy(sDest8, 0, iData8, 0, 3);
                    return iData8;
                }
                break;
            case 270336:
                if (uData instanceof Object) {
                    int[] sDest9 = CEisObj.__unmapData(uData, 2, 4, 0, 0);
                    int[] iData9 = new int[3];
                    System.arraycopy(sDest9, 0, iData9, 0, 3);
                    return iData9;
                }
                break;
            case 532480:
                if (uData instanceof EIBValue) {
                    int[] sDest10 = CEisObj.__unmapData(uData, 2, 5, 0, 0);
                    int[] iData10 = new int[2];
                    System.arraycopy(sDest10, 0, iData10, 0, 2);
                    return iData10;
                }
                break;
            case 1056768:
                if (uData instanceof EIBAccess) {
                    int[] sDest11 = CEisObj.__unmapData(uData, 2, 12, 0, 0);
                    int[] iData11 = new int[4];
                    System.arraycopy(sDest11, 0, iData11, 0, 4);
                    return iData11;
                }
                break;
            case 2105344:
                if (uData instanceof EISPriorityControl) {
                    return new Integer(CEisObj.__unmapData(uData, 2, 8, 1, 0)[0]);
                }
                break;
            case 4202496:
                if (uData instanceof String) {
                    // String results are returned whole, not cut to a fixed length.
                    return CEisObj.__unmapData(uData, 2, 15, 0, 0);
                }
                break;
        }
        throw new CBISException("");
    }

    /**
     * Returns the listed codes unchanged and maps every other value to 0.
     */
    protected static int _normConnex(int nConnexType) {
        int nReturnType = 0;
        switch (nConnexType) {
            case 0:
                nReturnType = 0;
                break;
            case 1:
                nReturnType = 1;
                break;
            case 2:
                nReturnType = 2;
                break;
            case 4:
                nReturnType = 4;
                break;
            case 16:
                nReturnType = 16;
                break;
            case 32:
                nReturnType = 32;
                break;
            case 64:
                nReturnType = 64;
                break;
            case 256:
                nReturnType = 256;
                break;
            case 32768:
                nReturnType = DT_BOOL;
                break;
            case 73728:
                nReturnType = DT_EIBDIMMINGCONTROL;
                break;
            case 139264:
                nReturnType = DT_EIBTIME;
                break;
            case 270336:
                nReturnType = DT_EIBDATE;
                break;
            case 532480:
                nReturnType = DT_EIBVALUE;
                break;
            case 1056768:
                nReturnType = DT_EIBACCESS;
                break;
            case 2105344:
                nReturnType = DT_EISPRIORITYCONTROL;
                break;
            case 4202496:
                nReturnType = DT_STRING;
                break;
        }
        return nReturnType;
    }

    /**
     * Accepts a received frame, but only when its service is not 0. rawData needs at least 10
     * entries for the service test and at most 30 for the copy.
     */
    protected synchronized void updateData(int[] rawData, int flagMask, long timeStamp) {
        // frames carrying a read request (service 0) are ignored
        if ((((rawData[8] & 3) << 2) | ((rawData[9] & 192) >> 6)) != 0) {
            // 200 is 8 + 64 + 128, so the time-stamp bits are replaced from flagMask and the other
            // local bits are kept.
            this.m_flags &= -201;
            this.m_flags |= 200 & flagMask;
            this.m_timeStamp = timeStamp;
            System.arraycopy(rawData, 0, this.m_rawData, 0, rawData.length);
            // The data is marked initialized even when the frame is a failed confirmation.
            this.m_flags |= 2;
            // A confirmation (byte 1 = 62) with its error bit set invalidates the data; any other
            // accepted frame validates it.
            if (this.m_rawData[1] == 62 && (this.m_rawData[2] & 1) != 0) {
                this.m_flags &= -2;
            } else {
                this.m_flags |= 1;
            }
        }
    }

    /**
     * Replaces the status bits above 0xFF and keeps the local bits.
     */
    protected synchronized void updateFlags(long flags) {
        this.m_flags &= 255;
        this.m_flags = (int) (((long) this.m_flags) | (4294967040L & flags));
        // 39936 is 0x9C00 and 3072 is 0x0C00. Local state survives only when 0x800 and 0x400 are
        // set and 0x1000 and 0x8000 are clear; otherwise the valid, initialized and time-stamp
        // bits are dropped.
        if ((flags & 39936) != 3072) {
            this.m_flags &= -256;
        }
    }
}
