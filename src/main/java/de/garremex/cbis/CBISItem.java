package de.garremex.cbis;

import java.util.Date;

/**
 * The CBISItem class defines an item that represents the active set of data for
 * direct and indirect access to the communication network. Every CBISItem
 * contains an unique key (the registration string) for identification. CBISItem
 * objects must be registered at the CBCM before Client-Applications can get
 * access to the data.
 *  
 */
public abstract class CBISItem
{
    /**
     * Indicates that the CBISItem has a registration request at the CBCM
     */
    public static final int ITEM_FLAG_REG_REQ = 0x00010000;

    /**
     * Indicates that the CBISItems' registration request was handled by the CBCM
     */
    public static final int ITEM_FLAG_REG = 0x00020000;

    /**
     * Indicates that there is a internal error within CBIS API or CBCM
     */
    public static final int ITEM_FLAG_REG_ERR = 0x00040000;

    /**
     * Mask of all three registration bits; zero means the item has no registration state at all.
     */
    public static final int ITEM_FLAG_REGS = ITEM_FLAG_REG_REQ | ITEM_FLAG_REG
        | ITEM_FLAG_REG_ERR;

    /**
     * The statical counter counts up starting from 0, skipping 0 on overflow.
     *  
     */
    private static int g_iID = 0;

    /**
     * The instances 'unique' identifier.
     *  
     */
    protected int m_iID;

    /**
     * Item flags.
     *  
     */
    protected int m_flagsReg;

    /**
     * Reference count.
     *  
     */
    protected int m_cRef;

    /**
     * The registration string value of CBIS Info-Objects.
     *  
     */
    protected String m_registrationName;

    /**
     * The CBISRegistrationImpl class object for resolving registration string
     * values.
     */
    protected CBISRegistration m_registrator;

    /**
     * Client object.
     *  
     */
    protected CBISClient m_client;

	/**
	 * set while listeners are being notified
	 */
	protected boolean m_bNotify;

	/**
	 * Command time in seconds.
	 */
	protected int m_timeCmd;

	/**
	 * An optional, application dependent object for the item.
	 */
	protected Object m_userObject;

    /**
     * Default constructor, used as super class to other CBIS - Items.
     * 
     * @param registrator
     *            Object for resolving registration string values
     * @param registrationString
     *            Items' name for registration at CBCM
     */
    protected CBISItem( CBISRegistration registrator,
        String registrationString )
    {
        super();

		m_bNotify = false;
		m_userObject = null;

        // The static counter is not synchronized, so items built concurrently can get the same id.
        // After int overflow the value 0 is skipped, so an id is never 0.
        m_iID = ++g_iID;

        if ( m_iID == 0 )
        {
            m_iID = ++g_iID;
        }

        m_cRef = 0;
        m_registrationName = registrationString;
        m_registrator = registrator;
        // The reference count starts at 1 for the creator.
        m_cRef++;
    }

    /**
     * Returns the objects CBIS class identifier.
     * 
     * @return CBIS class identifier
     */
    protected int getCBISClassID()
    {
        return 0;
    } // of CBISItem.getCBISClassID()

    /**
     * Returns the registration string.
     * 
     * @return Registration string
     */
    public synchronized String getRegistrationString()
    {
        return m_registrationName;
    }

	/**
	 * Fires the event with the given id to the item's listeners.
	 */
	protected abstract void fireEvent( int type, CHint hint );

	public synchronized java.util.Date getCmdTime()
	{
		// A command time is returned only while listeners are being notified; at any other time
		// this returns null.
		if (m_bNotify)
		{
			// m_timeCmd holds seconds and is widened before multiplying, so large values do not
			// overflow int; 90 gives 90000 ms.
			return new Date(((long)m_timeCmd)*1000);
		}
		return null;
	}
	public synchronized void setUserObject( Object obj )
	{
		m_userObject = obj;
	}

	public synchronized Object getUserObject()
	{
		return m_userObject;
	}
}
