package de.garremex.cbis;

/**
 * The CBISException class defines a general Exception for all situations within
 * the ComBridgeII/S environment
 * 
 *  
 */
public class CBISException
		extends
			Exception
{

	public static final int	CBISEX_GENERIC				= 0;
	public static final int	CBISEX_ITEM_FLAG_REG		= 1;
	public static final int	CBISEX_IC_FLAG_VALID		= 2;
	public static final int	CBISEX_IC_FLAG_DATA_VALID	= 3;
	public static final int	CBISEX_WRONG_VERSION		= 4;
	public static final int	CBISEX_IC_FLAG_CONNECTED	= 5;
	public static final int	CBISEX_IC_FLAG_LLPT			= 7;
	public static final int	CBISEX_CONFIRMATION			= 8;
	
	/**
	 * Indexed by the CBISEX_ codes, so entry order must match their values; index 6 has no named
	 * constant.
	 */
	protected static final String ex_text[] =
	{
		"CBIS-Exception",
		"CBISItem: Item is not properly registered at CBCM",
		"CBISItem: Item is not a valid Info-Object",
		"CBISItem: The Item Data is not valid",
		"CBISItem: Action not supportet for current ComBridge-Version",
		"CBISItem: Device not connected to CBCM",
		"CBISItem: not implemented",
		"CBISItem: Item is not in direct Mode",
		"CBISItem: Message is not a confirmation"
	};

	/**
	 * Default constructor without a message.
	 *  
	 */
	protected CBISException()
	{
		super();
	}

	protected CBISException( String s )
	{
		super( s );
	}

	/**
	 * Resolves the exception code to the default ComBridgeII/S -message text
	 * 
	 * @param exCode
	 *            Exception code
	 */
	protected CBISException( int exCode )
	{
		// Codes outside the table, such as -1 or 9, fall back to a generic text instead of
		// throwing an index exception.
		super(
			(exCode >= 0 && exCode < ex_text.length)
					? ex_text[ exCode ]
					: "CBISException : unspecific exception" );
	}

}
