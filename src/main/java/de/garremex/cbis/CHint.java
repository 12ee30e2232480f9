/*
 * Carries the context of one operation on an item: the sender, an operation code from the
 * constants below and a caller's user object, all set at construction. The other fields keep Java
 * defaults until assigned, and CGroupObj passes a CHint to onUpdateUI.
 */
package de.garremex.cbis;

import java.util.Date;

public class CHint {
    public static final int SETVALUE = 1;
    public static final int REQUESTVALUE = 2;
    public static final int GETVALUE = 3;
    public static final int WRITEREQUEST = 4;
    public static final int READREQUEST = 5;
    public static final int READRESPONSE = 6;
    public static final int ACKDATA = 7;
    public Object userObj;
    public boolean result;
    public int operation;
    public CBISItem itemSender;
    protected int[] rawData;
    public Object data;
    public Date timeCmd;

    protected CHint(CBISItem sender, int operation, Object userObj) {
        this.itemSender = sender;
        this.operation = operation;
        this.userObj = userObj;
    }
}
