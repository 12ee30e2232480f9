/*
 * Splits registration strings into device, item and sub-object parts, taking the text before the
 * first device separator and after the last item separator; the defaults are ':' and '.'.
 */
package de.garremex.cbis;

public class CBISRegistrationImpl
    extends
        CBISRegistration
{
    private char  deviceSeperator;

    private char  itemSeperator;

    public CBISRegistrationImpl()
    {
        deviceSeperator = ':';

        itemSeperator = '.';
    }

    public CBISRegistrationImpl( char deviceSep, char itemSep )
    {
        deviceSeperator = deviceSep;
        itemSeperator = itemSep;
    }

    String getDevice( String regString )
    {
        int deviceIndex = regString.indexOf( deviceSeperator );

        // Without a device separator the whole string is the device, getItem returns "" and
        // getSubObject returns 0.
        if ( deviceIndex < 0 )
        {
            return regString;
        }

        return regString.substring( 0, deviceIndex );
    }

    String getItem( String regString )
    {
        int deviceIndex = regString.indexOf( deviceSeperator );

        // lastIndexOf lets an item contain the item separator: "dev:a.b.3" gives device "dev",
        // item "a.b" and sub-object 3.
        int itemIndex = regString.lastIndexOf( itemSeperator );

        if ( deviceIndex < 0 )
        {
            return "";
        }

        if ( itemIndex < 0 )
        {
            return regString.substring( deviceIndex + 1 );
        }
        else
        {
            return regString.substring( deviceIndex + 1, itemIndex );
        }
    }

    short getSubObject( String regString )
    {
        int deviceIndex = regString.indexOf( deviceSeperator );
        int itemIndex = regString.lastIndexOf( itemSeperator );

        if ( deviceIndex < 0 || itemIndex < 0 )
        {
            return 0;
        }

        try
        {
            return Short.parseShort( regString.substring( itemIndex + 1 ) );

        }
        catch ( NumberFormatException ex )
        {
            // A suffix that is not a number or is outside the short range, such as "dev:x.on",
            // yields 0 instead of an exception.
            return 0;
        }
    }

}
