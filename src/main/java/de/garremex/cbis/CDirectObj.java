package de.garremex.cbis;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A directly accessed group-communication item whose latest telegram is held in m_rawData.
 */
public final class CDirectObj
        extends
            CBISItem
{
    protected static final int EVENT_CONFIGURATION = 3;

    protected static final int EVENT_STATUS        = 4;

    protected static final int EVENT_UPDATE_UI     = 5;

    protected static final int EVENT_INDICATION    = 1;

    protected static final int EVENT_CONFIRM       = 6;
    
    protected static final int L_DATA_REQUEST      = 0x11;
    
    protected static final int L_DATA_INDICATION   = 0x3a;
    
    protected static final int L_DATA_CONFIRMATION = 0x3e;

    public static final int SV_WRITE                = 0x2;

    public static final int SV_READ_RESPONSE        = 0x1;

    public static final int SV_READ_REQUEST         = 0x0;
    
    public static final short PRIORITY_SYSTEM        = 0x0;
    
    public static final short PRIORITY_ALARM         = 0x2;
    
    public static final short PRIORITY_HIGH          = 0x1;
    
    public static final short PRIORITY_LOW           = 0x3;
    
    public static final short ROUTING_NO_DEC         = 0x7;

    protected int                       m_hEntry;

    protected int                       hType;

    protected int                       nError;

    protected int                       m_flags;

    protected short                     m_nVersion;

    protected short                     m_priority;

    protected short                     m_routingCount;

    protected short                     m_length;

    /**
     * The frame layout used by the getters: [1] message code, [2] priority bits 2..3 and the
     * confirm error bit 0, [3..4] physical address, [5..6] group address, [7] routing count bits
     * 4..6 and length bits 0..3, [8..9] service bits, and data from [10] on.
     */
    protected int[]                     m_rawData                = new int[30];

    protected long                      m_timeStamp;

    protected short                     m_sendPriority;

    protected short                     m_sendRoutingCount;

    protected Vector                    m_directListeners        = new Vector();

    protected Hashtable                 m_groupListeners         = new Hashtable();

    /**
     * Priority must be 0..3 and routing count 0..7. The data is either an int[] of 1..14 values or
     * an Integer of 0..63, which is packed into 6 bits.
     */
    public boolean writeRequest( int priority, int routingCount,
        EIBGroupAddr eibGroup, Object data )
            throws CBISException
    {

        if ( priority < 0 || 3 < priority || routingCount < 0
                || 7 < routingCount )
        {
            throw new IllegalArgumentException( "CDirectObj.writeRequest" );
        }

        if ( eibGroup == null || data == null )
        {
            throw new NullPointerException(
                    "CDirectObj.writeRequest : eibGroup or data must not be null" );
        }
        if ( data instanceof int[] )
        {
            if ( ( (int[]) data ).length > 14 || ( (int[]) data ).length == 0 )
            {
                throw new IllegalArgumentException(
                        "CDirectObj.writeRequest : data is no valid array" );
            }
        }
        else if ( data instanceof Integer )
        {
            if ( 63 < ( (Integer) data ).intValue()
                    || ( (Integer) data ).intValue() < 0 )
            {
                throw new IllegalArgumentException(
                        "CDirectObj.writeRequest : data is no valid Integer" );
            }
        }
        else
        {
            throw new IllegalArgumentException(
                    "CDirectObj.writeRequest : data must be [] int or Integer" );
        }
        return this.dataRequest( priority, routingCount, eibGroup, data,
                null, true, true );
    }

    /**
     * Unlike the overload without userObj, a data object of any other type passes the checks
     * unchanged and then fails with a ClassCastException inside dataRequest.
     */
    public boolean writeRequest( int priority, int routingCount,
        EIBGroupAddr eibGroup, Object data, Object userObj )
            throws CBISException
    {

        if ( priority < 0 || 3 < priority || routingCount < 0
                || 7 < routingCount )
        {
            throw new IllegalArgumentException( "CDirectObj.writeRequest" );
        }

        if ( eibGroup == null || data == null )
        {
            throw new NullPointerException();
        }
        if ( data instanceof int[] )
        {
            if ( ( (int[]) data ).length > 14 || ( (int[]) data ).length == 0 )
            {
                throw new IllegalArgumentException();
            }
        }
        else if ( data instanceof Integer )
        {
            if ( 63 < ( (Integer) data ).intValue()
                    || ( (Integer) data ).intValue() < 0 )
            {
                throw new IllegalArgumentException();
            }
        }
        return this.dataRequest( priority, routingCount, eibGroup, data,
                userObj, false, true );
    }

    public boolean readRequest( int priority, int routingCount,
        EIBGroupAddr eibGroup )
            throws CBISException
    {
        if ( eibGroup == null )
        {
            throw new NullPointerException();
        }

        return this
                .readRequest( priority, routingCount, eibGroup, null, true );

    }

    public boolean readRequest( int priority, int routingCount,
        EIBGroupAddr eibGroup, Object userObj )
            throws CBISException
    {
        if ( eibGroup == null )
        {
            throw new NullPointerException();
        }

        return this.readRequest( priority, routingCount, eibGroup, userObj,
                false );

    }

    /**
     * Priority and routing count are not range-checked here; dataRequest masks the routing count
     * to 3 bits but keeps the whole priority value.
     */
    public boolean readResponse( int priority, int routingCount,
        EIBGroupAddr eibGroup, Object data )
            throws CBISException
    {

        if ( eibGroup == null || data == null )
        {
            throw new NullPointerException();
        }
        if ( data instanceof int[] )
        {
            if ( ( (int[]) data ).length > 14 || ( (int[]) data ).length == 0 )
            {
                throw new IllegalArgumentException();
            }
        }
        else if ( data instanceof Integer )
        {
            if ( 63 < ( (Integer) data ).intValue()
                    || ( (Integer) data ).intValue() < 0 )
            {
                throw new IllegalArgumentException();
            }
        }

        return this.dataRequest( priority, routingCount, eibGroup, data,
                null, true, false );
    }

    public boolean readResponse( int priority, int routingCount,
        EIBGroupAddr eibGroup, Object data, Object userObj )
            throws CBISException
    {

        if ( eibGroup == null || data == null )
        {
            throw new NullPointerException();
        }
        if ( data instanceof int[] )
        {
            if ( ( (int[]) data ).length > 14 || ( (int[]) data ).length == 0 )
            {
                throw new IllegalArgumentException();
            }
        }
        else if ( data instanceof Integer )
        {
            if ( 63 < ( (Integer) data ).intValue()
                    || ( (Integer) data ).intValue() < 0 )
            {
                throw new IllegalArgumentException();
            }
        }

        return this.dataRequest( priority, routingCount, eibGroup, data,
                userObj, false, false );
    }

    /**
     * The item flags and the registration flags occupy separate bits, so they are merged into a
     * single word. Not synchronized: a group object reads it under its own lock, while the reader
     * thread holds this object's lock when it updates its group objects.
     */
    public int getFlags()
    {
        return this.m_flags | this.m_flagsReg;
    }

    /**
     * Returns the hop count of routers in a bus with TRP or a TP router.
     *    
     */ 
    public synchronized short getRoutingCount()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( this.m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        // Bits 4..6 of byte 7; 0x5x gives 5.
        return (short) ( ( ( this.m_rawData[ 7 ] & 0x70 ) ) >> 4 );
    }

    /**
     * Returns the priority of the received telegram.
     *  
     */
    public synchronized short getPriority()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( this.m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( this.m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        // Bits 2..3 of byte 2; 0x0C gives 3.
        return (short) ( ( this.m_rawData[ 2 ] >> 2 ) & 3 );
    }

    /**
     * Returns the lenght of the Group Object. A Return Value of <code>1</code>
     * signifies a compact representation of data. The length of the data of
     * Objects with compact representation is maximum 6 Bits in lenght. The data
     * can be read directly from the entry itself.
     * 
     * @return An integer value for the length of the data in range of 0 to 15
     *  
     */
    public synchronized short getLength()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        // Only the low 4 bits, so the result is 0..15.
        return (short) ( this.m_rawData[ 7 ] & 0x0f );
    }

    /**
     * Returns the two byte Group Object address as defined by EIB/TP. The
     * upper byte holds the Middle+Upper Group part of the address and the
     * lower byte the lower part.
     * 
     * @return The two byte GroupCommunication Address
     *  
     */
    public EIBGroupAddr getGroupAddr()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        // Byte 5 is the high byte and byte 6 the low byte; 0x12 and 0x34 give 0x1234.
        return new EIBGroupAddr( ( ( m_rawData[ 5 ] << 8 ) | ( m_rawData[ 6 ] ) ) );
    }
    
    /**
     * Returns the confrim error status. Because a confirmation
     * will be received just once, there is just a flag returned
     * that tells whether this is an error message.
     * When the item is not a confirmation, it will throw an
     * exception.
     * 
     * @see CBISException
     * @throws CBISException the item is not registered, not in direct mode,
     *         has no valid data or is not a confirmation
     * @return true if the confirmation reports an error
     */ 
    public boolean getConfirmError() throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }
        if (this.m_rawData[ 1 ] != L_DATA_CONFIRMATION )
        {
            throw new CBISException( CBISException.CBISEX_CONFIRMATION );
        }
        // Bit 0 of byte 2 marks an error in the confirmation.
        return (( this.m_rawData[ 2 ] & 1 ) != 0) ;
    }

    /**
     * Returns the two byte physical address as defined by EIB/TP.
     * The upper byte holds the UpperArea+Line part of the address
     * and the lower byte the EIB device number.
     * 
     *
     */ 
    public EIBPhysicalAddr getPhysicalAddr()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }
        
        return new EIBPhysicalAddr( (((this.m_rawData[ 3 ] << 8) | this.m_rawData[ 4 ])) );
    } 

    /**
     * Returns the service info that was received with his
     * Object. Usually this will be either zero or can be used
     * to determine the access mode.
     * 
     *
     */ 
    public synchronized short getService() throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }
        
        // Four service bits: the low 2 bits of byte 8 become the upper pair and the top 2 bits of
        // byte 9 the lower pair; 0x01 and 0x80 give 6.
        return (short) ( ((this.m_rawData[ 8 ] & 3) << 2) | ((this.m_rawData[ 9 ] & 0xC0) >> 6));
    }  

    public synchronized Object getTimeStamp()
            throws CBISException
    {

        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        // 0x80: relative time, 0x40: absolute time in seconds, both: error
        if ( ( m_flags & CEisObj.IC_FLAG_TIME_ERROR ) == CEisObj.IC_FLAG_TIME_ERROR )
        {
            return new String( "Error" );
        }
        else if ( ( m_flags & CEisObj.IC_FLAG_TIME_MS ) != 0 )
        {
            return new Long( m_timeStamp );
        }
        else if ( ( m_flags & CEisObj.IC_FLAG_TIME_UTC ) != 0 )
        {
            // The time stamp holds seconds and is multiplied as a long to give milliseconds.
            return new Date( m_timeStamp * 1000L );
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the current value of <b> data</b> of the Group Object.
     * 
     * @return an Integer for data in compact representation (length 1),
     *         otherwise an int array with the data bytes.
     * @exception CBISException
     *                thrown if the item is not registered, not in direct mode
     *                or has no valid data.
     */
    public synchronized Object getData()
            throws CBISException
    {
        if ( ( m_flagsReg & ITEM_FLAG_REG ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
        }
        if ( ( m_flags & CEisObj.IC_FLAG_DATA_VALID ) == 0 )
        {
            throw new CBISException( CBISException.CBISEX_IC_FLAG_DATA_VALID );
        }

        int length = ( this.m_rawData[ 7 ] & 0x0f );

        // Length 1 is the compact form; its 6-bit value sits in the low bits of byte 9.
        if ( length == 1 )
        {   
            return new Integer(this.m_rawData[ 9 ] & 0x3f);
        }
        
        // For length n, n-1 data bytes are copied starting at index 10; length 0 gives -1 and
        // makes the array allocation throw.
        length--;
        int[] data = new int[length];
        System.arraycopy(this.m_rawData, 10, data, 0, length);
        return data;
    }

    public synchronized boolean isRegistered()
    {
        return ( ( this.m_flagsReg & ITEM_FLAG_REG ) != 0 );
    }

    /**
     * Direct mode: the mode flag is set and the item is registered at CBCM.
     *  
     */
    public synchronized boolean isDirectMode()
    {
        return ( ( ( this.m_flagsReg & ITEM_FLAG_REG ) == ITEM_FLAG_REG ) && ( ( this.m_flags & CEisObj.IC_FLAG_LLPT ) == CEisObj.IC_FLAG_LLPT ) );
    }

    /**
     * satus of data set = valid / invalid.
     *  
     */
    public synchronized boolean isDataValid()
    {
        return ( ( ( this.m_flagsReg & ITEM_FLAG_REG ) == ITEM_FLAG_REG ) && ( ( this.m_flags & CEisObj.IC_FLAG_DATA_VALID ) == CEisObj.IC_FLAG_DATA_VALID ) );
    }

    public synchronized boolean isConnected()
    {
        return ( ( ( this.m_flagsReg & ITEM_FLAG_REG ) == ITEM_FLAG_REG ) && ( ( this.m_flags & CEisObj.IC_FLAG_CONNECTED ) == CEisObj.IC_FLAG_CONNECTED ) );
    }
    
    /**
     * Returns whether this is a confirmation (with an error)
     * an not an indication message.
     * 
     * @return boolean value
     * */
    public synchronized boolean isConfirm()
    {
        return ( (this.m_flags & CEisObj.IC_FLAG_DATA_VALID) == CEisObj.IC_FLAG_DATA_VALID ) && ( this.m_rawData[ 1 ] == L_DATA_CONFIRMATION );
    }
    
    public synchronized boolean hasTimeStamp()
    {
        return (( this.m_flags & CEisObj.IC_FLAG_DATA_TS_VALID ) != 0);
    }
    
    /**
     * Adding the same listener a second time is ignored.
     */
    public void addListener( CDirectObjListener l )
    {
        if ( this.m_directListeners.contains( l ) )
        {
            return;
        }
        else
        {
            this.m_directListeners.addElement( l );
        }
    }

    public void removeListener( CDirectObjListener l )
    {
        this.m_directListeners.removeElement( l );
    }

    private boolean dataRequest( int priority, int routingCount, EIBGroupAddr eibGroup, Object data,
            Object userObj, boolean point2point, boolean write )
                    throws CBISException
    {
        // Only the flag checks run under the lock; the frame is then built and sent outside it.
        synchronized ( this )
        {

            if ( ( this.m_flagsReg & ITEM_FLAG_REG ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
            }
            if ( ( this.m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
            }
            if ( (this.m_flags & CEisObj.IC_FLAG_CONNECTED ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_IC_FLAG_CONNECTED );
            }
        }

       int[] apduPak               = new int[ 30 ];

        if ( data instanceof Integer )
        {
            /*
             * the apduLength isn't increased, since we write the value in the
             * lower 6 bit of the second byte.
             */
            apduPak[ 0 ] = 9;
        }
        else
        {
            apduPak[ 0 ] = 9 + ( (int[]) data ).length;
        }
        apduPak[ 1 ] = L_DATA_REQUEST;
        // The priority is not masked here, so any range check has to happen in the caller.
        apduPak[ 2 ] = ( priority << 2 );
        apduPak[ 4 ] = 0;
        apduPak[ 3 ] = 0;
        apduPak[ 5 ] = ( ( eibGroup.shortValue() >> 8 ) & 0xff );
        apduPak[ 6 ] = ( eibGroup.shortValue() & 0xff );
        /*
         * routing count and length of data
         */
        apduPak[ 7 ] = ( 0x80 | ( ( routingCount << 4 ) & 0x70 ) );
        if ( data instanceof Integer )
        {
            apduPak[ 7 ] |= 1;
        }
        else
        {
            apduPak[ 7 ] |= 1 + ( (int[]) data ).length;
        }
        apduPak[ 8 ] = 0;
        if ( write )
        {
            // 0x80 marks a write and 0x40 a read response. A compact value below 64 is then ORed
            // into the low 6 bits.
            apduPak[ 9 ] = 0x80;
        }
        else
        {
            apduPak[ 9 ] = 0x40;
        }

        if ( data instanceof Integer )
        {
            apduPak[ 9 ] |= ( (Integer) data ).intValue();
        }
        else
        {
            System.arraycopy( (int[]) data, 0, apduPak, 10,
                    ( (int[]) data ).length );
        }

        return m_client.CBISWrite( this, apduPak, userObj, point2point );
    }

    /**
     * A read sends a length of 1 and a service byte of 0, which is the read request code with no
     * data.
     */
    private boolean readRequest( int priority, int routingCount, EIBGroupAddr eibGroup, Object hintObj,
            boolean point2point ) throws CBISException
    {
        if ( eibGroup == null )
        {
            throw new NullPointerException();
        }
        synchronized ( this )
        {
            if ( ( this.m_flagsReg & ITEM_FLAG_REG ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_ITEM_FLAG_REG );
            }
            if ( ( this.m_flags & CEisObj.IC_FLAG_LLPT ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_IC_FLAG_LLPT );
            }
            if ( ( this.m_flags & CEisObj.IC_FLAG_CONNECTED ) == 0 )
            {
                throw new CBISException( CBISException.CBISEX_IC_FLAG_CONNECTED );
            }
        }
        int apduPak[]               = new int[ 30 ];

        apduPak[ 0 ] = 9;

        apduPak[ 1 ] = L_DATA_REQUEST;
        apduPak[ 2 ] = ( priority << 2 );
        apduPak[ 4 ] = 0;
        apduPak[ 3 ] = 0;
        apduPak[ 5 ] = ( ( eibGroup.shortValue() >> 8 ) & 0xff );
        apduPak[ 6 ] = ( eibGroup.shortValue() & 0xff );

        apduPak[ 7 ] = ( 0x81 | ( ( routingCount << 4 ) & 0x70 ) );
        apduPak[ 8 ] = 0;
        apduPak[ 9 ] = 0;

        return m_client.CBISWrite( this, apduPak, hintObj, point2point );
    }

    protected CDirectObj( String registrationString )
    {
        // No registrator is passed, so m_registrator stays null for direct objects.
        super( null, registrationString );
    }

    protected int getCBISClassID()
    {
        return CBISClient.CBIS_CLASS_IC;
    }

    /**
     * This methods fires Events to all listeners that are registered. If there
     * is an additional CGroupObj, this will be updated by this method call.
     * 
     */
    protected void fireEvent( int evt )
    {
        fireEvent( evt, null );
    }

    /**
     * This methods fires Events to all listeners that are registered. If there
     * is an additional CGroupObj, this will be updated by this method call.
     * 
     */
    protected void fireEvent( int evt, CHint hint )
    {
        // The listener vector is cloned, so listeners may remove themselves during notification.
        Vector dl = (Vector) m_directListeners.clone();


		// Makes getCmdTime return a value while listeners run. The flag is not reset if a listener
		// throws.
		m_bNotify=true;
        for ( int i = 0; i < dl.size(); i++ )
        {
            CDirectObjListener dol = (CDirectObjListener) dl
                    .elementAt( i );

            switch ( evt )
            {
            case EVENT_CONFIGURATION:
                dol.onConfiguration( this );
                break;
            case EVENT_UPDATE_UI:
                dol.onUpdateUI( this, hint );
                break;
            case EVENT_STATUS:
                dol.onStatus( this );
                break;
            case EVENT_INDICATION:
                dol.onIndication( this );
                break;
            case EVENT_CONFIRM:
                dol.onConfirm( this );
                break;

            }
        }
        CGroupObj go = null;
        // Configuration and status events go to every group object, while the other events go only
        // to the group object matching the current group address.
        if ( ( evt == EVENT_CONFIGURATION ) || ( evt == EVENT_STATUS ) )
        {
            Enumeration e = this.m_groupListeners.elements();
            while ( e.hasMoreElements() )
            {
                ( (CGroupObj) e.nextElement() ).fireEvent( evt, null );
            }
        }
        else
        {
            try
            {
                if ( evt == EVENT_UPDATE_UI )
                {

			        // For UI updates the hint must carry a CHintEx; its key selects the group
			        // object, which gets the unwrapped hint. A hint of any other type, or a null
			        // hint, is swallowed by the catch.
			        go = (CGroupObj) m_groupListeners.get( ((CHintEx)hint.userObj).key );
			        hint.userObj = ((CHintEx)hint.userObj).hint;
			        go.fireEvent( evt, hint );
                }
                else
                {
			        // getGroupAddr throws when the data is invalid, and the catch then silently
			        // skips group notification.
			        if ( (go = (CGroupObj) m_groupListeners.get( new Short(getGroupAddr().shortValue())))!=null )
			        go.fireEvent( evt, hint );
                }
            }
            catch ( Exception e )
            {

            }

        }
		m_bNotify=false;
    }

    protected void addGListener( CGroupObj go )
    {
        // Hashtable.contains checks values, so an existing entry with the same group address is
        // replaced.
        if ( this.m_groupListeners.contains( go ) )
        {
            return;
        }
        else
        {
            // Group objects are keyed by their group address as a Short; lookups must build the
            // same key type.
            this.m_groupListeners.put(new Short(go.getGroupAddr().shortValue()), go);

        }
    }

    protected void updateGListeners()
    {
        CGroupObj go = null;
        try
        {
	        // Only the group object for the current telegram's address receives the raw data.
	        if ( (go = (CGroupObj) m_groupListeners.get( new Short(getGroupAddr().shortValue())))!=null )
			        go.updateData( this.m_rawData, this.m_flags, this.m_timeStamp );
        }
        catch ( Exception e )
        {

        }
    }

    protected void updateGStates()
    {
        Enumeration e = this.m_groupListeners.elements();
        while ( e.hasMoreElements() )
        {
            ( (CGroupObj) e.nextElement() ).updateFlags( this.m_flags
                    | this.m_flagsReg );
        }
    }

    protected void removeGListener( CGroupObj go )
    {
        this.m_groupListeners.remove( new Short(go.getGroupAddr().shortValue() ));
    }

}
