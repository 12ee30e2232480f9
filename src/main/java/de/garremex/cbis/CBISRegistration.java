/*
 * Abstract splitter of a registration string into device, item and numeric sub-object parts.
 */
package de.garremex.cbis;

public abstract class CBISRegistration
{
    abstract String getDevice( String registrationString );
    
    abstract String getItem( String registrationString );
    
    abstract short getSubObject( String registrationString );
}
