package de.garremex.cbis;

/** 
 Implement this interface to get notified of established connections between CBISClient and the CBCM. 

 For every additional CBCM connnection a new call to onConnectEvent() is issued and all references 
 to the old connection should be replaced. The CBISClient object always represents the last established connection
*/
public interface CBISClientConnListener
{
	/**
	 * Called again for every new CBCM connection; the passed client replaces any reference kept
	 * from an earlier call.
	 */
	public void onConnectEvent( CBISClient client );
}
