/*
 * Keeps one TCP connection to a CBIS server, registers named items on it, encodes request
 * telegrams and decodes the server's telegrams into item fields and events. startUp starts a
 * thread in run(), which alternates between opening the socket (onStateDisconnected) and a
 * blocking read loop (onStateConnected). Each telegram is a big-endian length short, a command
 * short and then length body bytes, and the loop hands each body to a *_reverse handler. Items sit
 * in m_objStore and are indexed by registration name, by local ID (m_tabItemID) and, once the
 * server confirms, by server handle (m_tabItemHandle). Requests may park a SyncObject in m_tabSync
 * under the sync ID they send, and the matching done telegram either wakes the waiting caller or
 * fires EVENT_UPDATEUI with a CHint.
 */
package de.garremex.cbis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Das CBISClient-Objekt stellt eine Verbindung zu einem Server her.
 * <br> <br>
 * Einrichten der CBISSchnittstelle:
 * <ul>
 * <li>Erzeugen eines neuen CBISClient
 * <li>Einrichten einer Serververbindung (setServerIP,setServerPort)
 * <li>Registrieren von Objekten (addEisObj,addDirectObj,addGroupObj)
 * <li>Addieren der Listener (addConnListener,addRegListener)
 * <li>Verbindung zum Server
 *      starten (startUp)
 * </ul>
 */
public final class CBISClient implements Runnable {

    /**
     * When true, a request made with sync=true gets a SyncObject and waits for the answer even
     * without a param. When false and param is null, the request is sent with sync ID 0 and
     * returns at once.
     */
    public boolean useSynchronisation=false;
    public static int version = 0x0103_0002;

    /**
     * Every CEisObj, CDirectObj and CGroupObj that was added and not yet finally removed. After a
     * connection ends, onStateConnected walks it under its own lock to reset the flags. It is also
     * handed to CBISClient_init on each connect.
     */
    private Vector m_objStore;               // enthaelt alle Unterklassen des CBISItem

    private Hashtable m_tabRegEisObj;     // enthaelt alle CEisObj-Objekte identifiziert ueber Registation-String
    private Hashtable m_tabRegDirectObj;  // enthaelt alle CDirectObj-Objekte identifiziert ueber Registation-String
    /**
     * Group objects are not put into m_tabItemID. They reach the server only through their
     * CDirectObj, which has its own entries.
     */
    private Hashtable m_tabRegGroupObj;  // enthaelt alle CGroupObj-Objekte identifiziert ueber Registation-String

    /**
     * Filled only by CBISRegistrationDone_reverse once the server returns a handle. Every
     * notification, status and done handler finds its item here, so an item without an entry gets
     * no server updates. Entries leave on RegistrationTerm or on the final remove.
     */
    private Hashtable m_tabItemHandle;  // enthaelt alle registrierten Objekte identifiziert ueber das Handle (m_hEntry)
    /**
     * Keyed by m_iID, the number sent as id in the register telegram. CBISRegistrationDone_reverse
     * uses the id the server sends back to find the item here.
     */
    private Hashtable m_tabItemID;       // enthaelt alle Objekte identifiziert ueber die ID

    /**
     * Requests waiting for an answer, keyed by SyncObject ID. An entry is put in before the
     * telegram is sent, and it is removed by the done handler and, for synchronous calls, also by
     * the waiting caller.
     */
    private Hashtable m_tabSync;
    private int m_port;
    private InetAddress m_ipAddress;
    private String m_clientName;
    /**
     * Opened by onStateDisconnected and set to null when the read loop ends. Every sender writes
     * straight to its output stream, so a send while this is null fails with an exception.
     */
    private Socket m_cbisSocket = null;
    /**
     * Cleared by startUp and set after each ended connection. When set, a new connection waits 5
     * seconds in onStateDisconnected before reading starts.
     */
    private boolean m_connRetry = false;

    private CBISRegistration m_registrator;
    /**
     * IDLE before startUp and after shutDown, DISCONNECTED while connecting, CONNECTED while the
     * read loop runs. Changes go through the lock on this, but run() and the add/remove methods
     * read it without that lock.
     */
    private int m_state = CBIS_STATE_IDLE;
    /**
     * Connection listeners. fireConnEvent iterates a clone, so a listener may add or remove
     * listeners inside its callback.
     */
    private Vector m_tabLConn;
    /**
     * Registration listeners. fireRegEvent iterates a clone, so a listener may add or remove
     * listeners inside its callback.
     */
    private Vector m_tabLReg;
    private Thread m_thread;

    public static final int REG_EVENT_ADD = 0;
    public static final int REG_EVENT_REMOVE = 1;

    /**
     * Only 0, 2 and 3 are used. run() loops until the state returns to IDLE.
     */
    protected static final int CBIS_STATE_IDLE = 0;
    protected static final int CBIS_STATE_CONNECTED = 2;
    protected static final int CBIS_STATE_DISCONNECTED = 3;

    // Command
    private final static short CBISSTRING     = (short)1;        // CBIS internal
    /**
     * CBISSTRING and CBISGROUPS tag the sub-objects inside configuration data. 0x11, 0x21 and 0x33
     * tag the device, item and sub-object blocks of a register telegram.
     */
    private final static short CBISGROUPS     = (short)2;        // CBIS internal
    private final static short CBISDEVICESTRING= (short)0x11;
    private final static short CBISITEMSTRING= (short)0x21;
    private final static short CBISSUBOBJ = (short)0x33;
    /**
     * Every command the client sends is a 0x40xx code, and every top-level command the read loop
     * dispatches is a 0x30xx, 0x31xx or 0x32xx code.
     */
    private final static short CBISREGISTERITEM = (short)0x4001;
    private final static short CBISREGISTERDIRECT = (short)0x4004;
    private final static short CBISUNREGISTERITEM = (short)0x4003;
    private final static short CBISREGISTRATIONDONE = (short)0x3001;
    private final static short CBISREGISTRATIONUPDATE = (short)0x3003;
    private final static short CBISREGISTRATIONTERM = (short)0x3002;
    /**
     * These configuration codes never arrive as top-level commands. They are only read as
     * sub-object tags inside a RegistrationDone or RegistrationUpdate body.
     */
    private final static short CBISITEMCONFIGURATIONCB01 = (short)0x3032;
    private final static short CBISITEMCONFIGURATIONCB02 = (short)0x3132;
    private final static short CBISITEMCONFIGURATIONCB02_255 = (short)0x3232;
    private final static short CBISSETVALUE    =(short)0x4010;
    private final static short CBISSETVALUEDONE=(short)0x3010;
    private final static short CBISREQUESTVALUE=(short)0x4011;
    private final static short CBISREQUESTVALUEDONE=(short)0x3011;
    private final static short CBISGETVALUE = (short)0x4012;
    private final static short CBISGETVALUEDONE = (short)0x3012;
    private final static short CBISWRITE = (short)0x4013;
    private final static short CBISWRITEDONE = (short)0x3013;
    private final static short CBISACKDATA  = (short)0x4014;
    private final static short CBISACKDATADONE  = (short)0x3014;
    private final static short CBISITEMNOTIFICATIONCB01 = (short)0x3020;
    private final static short CBISITEMNOTIFICATIONCB02 = (short)0x3120;
    private final static short CBISITEMNOTIFICATIONCB02_255 = (short)0x3121;
    private final static short CBISITEMSTATUSCB01 = (short)0x3033;
    private final static short CBISITEMSTATUSCB02 = (short)0x3133;
    private final static short CBISITEMSTATUSCB02_255 = (short)0x3233;

    // Klassen-ID
    protected static final short CBIS_CLASS_IC                 = (short)0x0006;
    /**
     * The only class the registration handlers accept. Telegrams with another class ID are dropped
     * after the flags are set. Unregister telegrams write it as a 4-byte int.
     */
    protected static final short CBIS_CLASS_GENERIC            = (short)0x0000;

    // Status-Telegramm
    private static final short S_AUTENTHICATION_REQUIRED = (short)0x1101;
    private static final short S_ITEM_INFORMATION   =(short)0x1200;
    private static final short S_ITEM_UNREGISTERED  =(short)0x1201;
    private static final short S_ITEM_VALUE         =(short)0x1301;
    private static final short S_ITEM_NOTIFY        =(short)0x1400;

    // LC Commandos
    private final static short LC_CMD_SERVICE_START_REQ         = (short)0xFF00;
    /**
     * Of the LC commands, only the service start and stop requests are sent. The read loop has no
     * case for any response, so such telegrams are read whole and then ignored.
     */
    private final static short LC_CMD_SERVICE_START_RESP        = (short)0xFF01;
    private final static short LC_CMD_SERVICE_STOP_REQ          = (short)0xFF02;
    private final static short LC_CMD_SERVICE_STOP_RESP         = (short)0xFF03;
    private final static short LC_CMD_IS_SERVICE_SUPPORTED_REQ  = (short)0xFF04;
    private final static short LC_CMD_IS_SERVICE_SUPPORTED_RESP = (short)0xFF05;
    private final static short LC_CMD_ENUMERATE_SERVICES_REQ    = (short)0xFF06;
    private final static short LC_CMD_ENUMERATE_SERVICES_RESP   = (short)0xFF07;
    private final static short LC_CMD_GET_PROPERTY_INFO_REQ     = (short)0xFF08;
    private final static short LC_CMD_GET_PROPERTY_INFO_RESP	= (short)0xFF09;
    private final static short LC_CMD_GET_PROPERTY_REQ          = (short)0xFF0A;
    private final static short LC_CMD_GET_PROPERTY_RESP         = (short)0xFF0B;
    private final static short LC_CMD_SET_PROPERTY_REQ          = (short)0xFF0C;
    private final static short LC_CMD_SET_PROPERTY_RESP         = (short)0xFF0D;
    private final static short LC_CMD_AUTHENTICATION_REQ        = (short)0xFF0E;
    private final static short LC_CMD_AUTHENTICATION_RESP       = (short)0xFF0F;

    // Laengen
    private final static short LEN_CBISH = (short)4;
    /**
     * All LEN_ values are body sizes without the 4-byte header; LEN_CBISH is that header (length
     * short plus command short) and also the header of each sub-object. For example, SETVALUE is 4
     * (timestamp) + 4 (sync ID) + 4 (handle) + 14 (data) = 26, and register-by-name is timestamp
     * plus id, 8.
     */
    private final static short LEN_REGISTERBYNAME = (short)8;
    private final static short LEN_UNREGISTERITEM = (short)12;
    private final static short LEN_CBISSUBOBJ = (short)2;
    private final static short LEN_CBISSETVALUE= (short)26;
    private final static short LEN_CBISACKDATA= (short)12;
    private final static short LEN_CBISWRITE= (short)42;
    private final static short LEN_CBISGETVALUE = (short)12;
    private final static short LEN_CBISREQUESTVALUE= (short)12;
    /**
     * Configuration CB01 is int flags 4 + four shorts 8 + one data byte 1 = 13. CB02 is 4 + eight
     * shorts 16 + two int timestamps 8 + apci 2 + a skipped int 4 + 14 data bytes = 48. CB02_255
     * is flags plus version, 6.
     */
    private final static short LEN_CBISITEMCONFIGURATIONCB01 = (short)13;
    private final static short LEN_CBISITEMCONFIGURATIONCB02 = (short)48;
    private final static short LEN_CBISITEMCONFIGURATIONCB02_255 = (short)6;
    private final static short LEN_CBISREGISTRATION_DONE = (short)20;
    private final static short LEN_CBISREGISTRATION_UPDATE = (short)12;
    /**
     * Notification and status sizes, traced from their readers. CB01 is timestamp, handle, flags
     * and one byte: 13. Notification CB02 adds a timestamp, apci and 14 bytes: 32. CB02_255 adds a
     * timestamp and 30 raw bytes: 46.
     */
    private final static short LEN_CBISITEMNOTIFICATIONCB01 = (short)13;
    private final static short LEN_CBISITEMNOTIFICATIONCB02 = (short)32;
    private final static short LEN_CBISITEMNOTIFICATIONCB02_255 = (short)46;
    private final static short LEN_CBISITEMSTATUSCB01 = (short)13;
    private final static short LEN_CBISITEMSTATUSCB02 = (short)30;
    private final static short LEN_CBISITEMSTATUSCB02_255 = (short)12;
    /**
     * Every done telegram carries four ints (timestamp, sync ID, handle, error code), which is 16.
     * GETVALUEDONE adds 14 data bytes, giving 30.
     */
    private final static short LEN_CBISSETVALUEDONE= (short)16;
    private final static short LEN_CBISACKDATADONE= (short)16;
    private final static short LEN_CBISWRITEDONE= (short)16;
    private final static short LEN_CBISGETVALUEDONE = (short)30;
    private final static short LEN_CBISREQUESTVALUEDONE= (short)16;

    /**
     * A start request is serviceID 2 + connection ID 4 + three tag/length pairs 12 = 18, before
     * the variable parts. A stop request carries only the 2-byte service ID.
     */
    private final static short LEN_LC_CMD_SERVICE_START_REQ     = (short)18;
    private final static short LEN_LC_CMD_SERVICE_START_RESP    = (short)4;
    private final static short LEN_LC_CMD_SERVICE_STOP_REQ      = (short)2;
    private final static short LEN_LC_CMD_SERVICE_STOP_RESP     = (short)4;

    /**
     * Erzeugt ein neues CBISClient-Objekt fuer die angegebene Server-Adresse und den Serverport
     * mit der Standard-Registrationsklasse CBISRegistrationImpl().
     * Der Thread des CBIS Clients wird erst durch startUp() gestartet.
     */
    public CBISClient(InetAddress ip, int iport) {
        // Only a null address and port 0 are rejected here. The 0xFFFF upper bound is checked only
        // in setServerPort.
        if (ip == null || iport == 0)
            throw new IllegalArgumentException("CBISClient.CBISClient");
        m_registrator = new CBISRegistrationImpl();
        // Creates all tables and listener vectors. Each constructor ends here, and every other
        // method needs these objects.
        __cbisclient_internal(ip, iport);
    }

    /**
     * Erzeugt ein neues CBISClient-Objekt fuer die angegebene Server-Adresse und den Serverport
     * mit der Standard-Registrationsklasse CBISRegistrationImpl().
     * Ebenso wird der Clientname gesetzt, der den Client bei dem Server identifiziert.
     * Der Thread des CBIS Clients wird erst durch startUp() gestartet.
     */
    public CBISClient(InetAddress ip, int iport, String cname) {
        if (ip == null || iport == 0)
            throw new IllegalArgumentException("CBISClient.CBISClient");
        // cname may be null, in which case getClientName returns null.
        m_clientName = cname;
        m_registrator = new CBISRegistrationImpl();
        __cbisclient_internal(ip, iport);
    }

    /**
     * Erzeugt ein neues CBISClient-Objekt fuer die angegebene Server-Adresse und den Serverport
     * mit einer vom Anwender definierten Registrationsklasse.
     * Der Thread des CBIS Clients wird erst durch startUp() gestartet.
     */
    public CBISClient(InetAddress ip, int iport, CBISRegistration reg) {
        if (ip == null || iport == 0 || reg == null)
            throw new IllegalArgumentException("CBISClient.CBISClient");
        m_registrator = reg;
        __cbisclient_internal(ip, iport);
    }

    /**
     * Setzt oder wechselt die Server IP zum anzusprechenden Server.
     * Nur moeglich, solange der Client angehalten ist (siehe shutDown()).
     */
    public synchronized void setServerIP(InetAddress ip) {
        if (ip == null)
            throw new IllegalArgumentException("CBISClient.setServerIP");
        // Changes are refused once startUp has run, because the client thread reads m_ipAddress
        // and m_port without locking.
        if (m_state != CBIS_STATE_IDLE)
            throw new IllegalStateException("CBISClient.setServerIP");
        m_ipAddress = ip;
    }

    /**
     * Definiert den Client gegenueber dem Server
     */
    public synchronized void setClientName(String cname) {
        if (m_state != CBIS_STATE_IDLE)
            throw new IllegalStateException("CBISClient.setClientName");
        m_clientName = cname;
    }

    /**
     * Liefert den Clientnamen
     */
    public synchronized String getClientName() {
        return m_clientName;
    }

    /**
     * Holt die Server IP
     */
    public synchronized InetAddress getServerIP() {
        return m_ipAddress;
    }

    /**
     * Setzt (wechselt) den Serverport des CBIS Servers
     */
    public synchronized void setServerPort(int port) {
        // Only the upper bound is checked. A port of 0 passes here, and run() then treats it as
        // not configured and ends the thread at once.
        if (port > 0xFFFF)
            throw new IllegalArgumentException("CBISClient.setServerPort");
        if (m_state != CBIS_STATE_IDLE)
            throw new IllegalStateException("CBISClient.setServerPort");
        m_port = port;
    }

    /**
     * Holt den Serverport des CBIS Servers
     */
    public synchronized int getServerPort() {
        return m_port;
    }

    /**
     * Setzt die Registrationsklasse des CBIS Interfaces neu.
     */
    public synchronized void setRegistrator(CBISRegistration reg) {
        if (reg == null)
            throw new IllegalArgumentException("CBISClient.setRegistrator");
        // There is no state check. Only CEisObj and CGroupObj objects created afterwards get the
        // new registrator, because existing items keep the one passed to their constructor, which
        // CBISRegisterEisObj reads from item.m_registrator.
        m_registrator = reg;
    }

    /**
     * Startet den Thread, verbindet mit dem Server
     */
    public void startUp() {
        synchronized (this) {
            // A second startUp while running does nothing.
            if (m_state != CBIS_STATE_IDLE)
                return;
            // DISCONNECTED makes the first pass of run() open the socket. Clearing m_connRetry
            // skips the 5-second delay on this first connect.
            m_state = CBIS_STATE_DISCONNECTED;
            m_connRetry = false;
        }
        // The thread is created outside the lock. Because of the state check above, only one
        // startUp gets this far until shutDown resets the state to IDLE.
        m_thread = new Thread(this);
        m_thread.start();
    }

    /**
     * Loggt sich ggf. beim Server aus, und beendet den Thread, sofern dies moeglich ist.
     */
    public void shutDown() {
        synchronized (this) {
            if (m_state == CBIS_STATE_IDLE)
                return;
            // IDLE is set first, so run() and its CONNECTED branch see it and do not fall back to
            // DISCONNECTED and reconnect.
            m_state = CBIS_STATE_IDLE;
        }
        try {
            // Sends a stop request for service 0x8001. Closing the streams afterwards makes the
            // blocking readFully in onStateConnected throw, which ends the read loop.
            if (m_cbisSocket != null)
                CBCM_ServiceStop(0x8001);
            // When m_cbisSocket is null, these calls throw and the catch swallows the exception.
            // The join below still runs.
            m_cbisSocket.getInputStream().close();
            m_cbisSocket.getOutputStream().close();
            m_cbisSocket.close();
        }
        catch (Exception e) {
        }
        try {   // also when no socket was open or the reader thread closed it first
            // The join is skipped when shutDown runs on the client thread itself, such as from a
            // connection listener, since the thread cannot wait for its own end. Otherwise it
            // waits at most 100000 ms.
            if (Thread.currentThread() != m_thread)
                m_thread.join(100000);
        }
        catch (Exception e) {
        }
        m_thread = null;
        m_cbisSocket = null;
    }

    /**
     * Liefert true, wenn eine Verbindung besteht
     */
    public synchronized boolean isConnected() {
        return (m_state == CBIS_STATE_CONNECTED);
    }

    /**
     * Liefert true, wenn der Thread aktiv ist
     */
    public synchronized boolean isRunning() {
        return (m_state != CBIS_STATE_IDLE);
    }

    /**
     * Fügt einen CBISClientListener ein
     */
    public void addConnListener(CBISClientConnListener l) {
        // The lock is taken on the listener, not on the vector. Vector's own methods are
        // synchronized. A listener that is already present, compared with equals, is not added
        // again.
        synchronized (l) {
            if (l == null)
                return;
            if (m_tabLConn.contains(l) == true)
                return;
            m_tabLConn.addElement(l);
        }
    }

    /**
     * Loescht einen CBISClientListener
     */
    public void removeConnListener(CBISClientConnListener l) {
        m_tabLConn.removeElement(l);
    }

    /**
     * Fügt einen neuen CBISClientRegisterListener ein. Ueber diesen Listener werden alle
     * Registrationen / Deregistrationen benachrichtigt.
     */
    public void addRegListener(CBISClientRegListener l) {
        // Same pattern as addConnListener. A registration listener is notified of every later add
        // and final remove of any item type.
        synchronized (l) {
            if (l == null)
                return;
            if (m_tabLReg.contains(l) == true)
                return;
            m_tabLReg.addElement(l);
        }
    }

    /**
     * Loescht einen CBISClientRegisterListener
     */
    public void removeRegListener(CBISClientRegListener l) {
        m_tabLReg.removeElement(l);
    }

    /**
     * Fügt eine neue CEisObj Registration hinzu, wenn noch keine vorhanden ist.
     */
    public CEisObj addEisObj(String regname) {
        // Reference-counted: if the name exists, m_cRef goes up and the same object is returned
        // with no event and no new registration. A new item is entered into the store, the name
        // table and the ID table under the lock on m_tabRegEisObj. The event and the server
        // registration happen outside that lock.
        CEisObj item = null;

        synchronized (m_tabRegEisObj) {
            item = (CEisObj) m_tabRegEisObj.get(regname);
            if (item != null) {
                item.m_cRef++;
                return item;
            }
            item = new CEisObj(m_registrator, regname);
            item.m_client = this;
            m_objStore.addElement(item);
            m_tabRegEisObj.put(regname, item);
            m_tabItemID.put(new Integer(item.m_iID), item);
        }
        // Fired before the server request, so listeners see the item while it is still
        // unregistered.
        fireRegEvent(REG_EVENT_ADD, item);
        try {
            // An item is registered at once only while connected; otherwise it is just stored.
            // Send errors are swallowed, and a failed send shows only as REG_REQ being cleared
            // again in m_flagsReg.
            if (m_state == CBIS_STATE_CONNECTED)
                CBISRegisterEisObj(item);
        }
        catch (Exception e) {
        }
        return item;
    }

    /**
     * Fügt eine neue CDirectObj Registration hinzu, wenn noch keine vorhanden ist.
     */
    public CDirectObj addDirectObj(String regname) {
        CDirectObj item = null;

        synchronized (m_tabRegDirectObj) {
            item = (CDirectObj) m_tabRegDirectObj.get(regname);
            if (item != null) {
                item.m_cRef++;
                return item;
            }
            // A CDirectObj gets no registrator. Its registration name is later sent unchanged as
            // the device string.
            item = new CDirectObj(regname);
            item.m_client = this;
            m_objStore.addElement(item);
            m_tabRegDirectObj.put(regname, item);
            m_tabItemID.put(new Integer(item.m_iID), item);

        }
        fireRegEvent(REG_EVENT_ADD, item);
        try {
            // Only IOException is caught here. Any other runtime exception from the send reaches
            // the caller.
            if (m_state == CBIS_STATE_CONNECTED)
                CBISRegisterDirectObj(item);
        }
        catch (IOException e) {
        }
        return item;
    }

    /**
     * Fügt eine neue CGroupObj Registration hinzu, wenn noch keine vorhanden ist.
     */
    public CGroupObj addGroupObj(String regname) {
        CGroupObj item = null;

        synchronized (m_tabRegGroupObj) {
            item = (CGroupObj) m_tabRegGroupObj.get(regname);
            if (item != null) {
                item.m_cRef++;
                return item;
            }
            // The client is passed to the constructor. The group is not put into m_tabItemID and
            // is not registered with the server here, because registerGroupObj registers its
            // m_directObj instead.
            item = new CGroupObj(m_registrator, regname, this);
            item.m_client = this;

            m_objStore.addElement(item);
            m_tabRegGroupObj.put(regname, item);

        }
        fireRegEvent(REG_EVENT_ADD, item);
        return item;
    }

    /**
     * Registriert das Objekt, sofern das CBIS-Interface mit einem Server verbunden ist,
     * und das Objekt noch nicht registriert wurde
     */
    public boolean registerEisObj(CEisObj item) {
        try {
            if (m_state != CBIS_STATE_CONNECTED)
                return false;
            // Returns true when the item is already registered. It returns false when not
            // connected, when the send fails, or when another thread registered it first.
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) != 0)   // bereits registriert
                return true;
            return CBISRegisterEisObj(item);
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Registriert das Objekt, sofern das CBIS-Interface mit einem Server verbunden ist,
     * und das Objekt noch nicht registriert wurde
     */
    public boolean registerDirectObj(CDirectObj item) {
        try {
            if (m_state != CBIS_STATE_CONNECTED)
                return false;
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) != 0)   // bereits registriert
                return true;
            return CBISRegisterDirectObj(item);
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Registriert das zugehoerige CDirectObj, sofern das CBIS-Interface mit einem Server verbunden ist,
     * und das Objekt noch nicht registriert wurde
     */
    public boolean registerGroupObj(CGroupObj item) {
        // Delegates to the group's CDirectObj, so the result and conditions are those of
        // registerDirectObj.
        return registerDirectObj(item.m_directObj);

    }

    /**
     * Findet das CEisObj mit dem registrierten Namen <code> regName </code> (CEisObj wurde mit addEisObj
     * angemeldet, resp. der  Name noch nicht geloescht
     * Ist kein Object registriert, wird <code> null </code> geliefert.
     */
    public CEisObj findEisObj(String regName) {
        // A lookup only; the reference count is not changed.
        return (CEisObj) m_tabRegEisObj.get(regName);
    }

    /**
     * Findet das CDirectObj mit dem registrierten Namen <code> regName </code> (CDirectObj wurde mit addDirectObj
     * angemeldet, resp. der  Name noch nicht geloescht
     * Ist kein Object registriert, wird <code> null </code> geliefert.
     */
    public CDirectObj findDirectObj(String regName) {
        return (CDirectObj) m_tabRegDirectObj.get(regName);
    }

    /**
     * Findet das CGroupObj mit dem registrierten Namen <code> regName </code> (CGroupObj wurde mit addGroupObj
     * angemeldet, resp. der  Name noch nicht geloescht
     * Ist kein Object registriert, wird <code> null </code> geliefert.
     */
    public CGroupObj findGroupObj(String regName) {
        return (CGroupObj) m_tabRegGroupObj.get(regName);
    }

    /**
     * Gibt eine Referenz auf das CEisObj frei (CEisObj wurde mit addEisObj
     * angemeldet). Bei der letzten Referenz wird es abgemeldet und entfernt.
     */
    public boolean removeEisObj(CEisObj itemName) {
        // Each extra addEisObj of the same name incremented m_cRef. The item is only dropped when
        // the decrements bring the count to exactly zero. A further call drives it negative and
        // returns false without touching the tables.
        --itemName.m_cRef;
        if (itemName.m_cRef == 0) {
            // The unregister telegram is built from m_hEntry, so it must be sent before the tables
            // are cleared. It is skipped when not connected, and its errors are swallowed.
            try {
                if (m_state == CBIS_STATE_CONNECTED)
                    CBISUnRegisterEisObj(itemName);
            }
            catch (Exception e) {
            }
            // Removed from the name, handle and ID tables, so later server telegrams for this
            // handle find nothing and are ignored.
            m_tabRegEisObj.remove(itemName.m_registrationName);
            m_tabItemHandle.remove(new Integer(itemName.m_hEntry));
            m_tabItemID.remove(new Integer(itemName.m_iID));
            // Listeners are cleared before the REMOVE event. Listeners on the item itself
            // therefore hear nothing more, while registration listeners still learn of the
            // removal.
            itemName.itemListeners.removeAllElements();
            m_objStore.removeElement(itemName);
            // Fired after the tables are cleared, so a registration listener calling findEisObj
            // already gets null.
            fireRegEvent(REG_EVENT_REMOVE, itemName);
        }
        else if (itemName.m_cRef < 0)
            return false;
        return true;
    }

    /**
     * Gibt eine Referenz auf das CDirectObj frei (CDirectObj wurde mit addDirectObj
     * angemeldet). Bei der letzten Referenz wird es abgemeldet und entfernt.
     */
    public boolean removeDirectObj(CDirectObj itemName) {
        // Same counting rule as removeEisObj. At zero, the handle is unregistered from the server
        // if connected, and the item is removed from all tables.
        --itemName.m_cRef;
        if (itemName.m_cRef == 0) {
            try {
                if (m_state == CBIS_STATE_CONNECTED)
                    CBISUnRegisterDirectObj(itemName);
            }
            catch (Exception e) {
            }
            m_tabRegDirectObj.remove(itemName.m_registrationName);
            m_tabItemHandle.remove(new Integer(itemName.m_hEntry));
            m_tabItemID.remove(new Integer(itemName.m_iID));
            m_objStore.removeElement(itemName);
            // Clears the item's own listener list, including any group listeners that have not
            // removed themselves.
            itemName.m_directListeners.removeAllElements();
            fireRegEvent(REG_EVENT_REMOVE, itemName);
        }
        else if (itemName.m_cRef < 0)
            return false;
        return true;
    }

    /**
     * Gibt eine Referenz auf das CGroupObj frei (CGroupObj wurde mit addGroupObj
     * angemeldet). Bei der letzten Referenz wird es entfernt.
     */
    public boolean removeGroupObj(CGroupObj itemName) {
        // At zero, the group first detaches its listener from the CDirectObj and then releases one
        // reference on it with removeDirectObj. The server unregister happens only when that
        // direct object's count also reaches zero.
        --itemName.m_cRef;
        if (itemName.m_cRef == 0) {
            m_tabRegGroupObj.remove(itemName.m_registrationName);
            m_objStore.removeElement(itemName);
            itemName.m_directObj.removeGListener(itemName);
            this.removeDirectObj(itemName.m_directObj);
            fireRegEvent(REG_EVENT_REMOVE, itemName);
        }
        else if (itemName.m_cRef < 0)
            return false;
        return true;
    }

    /**
     * Loescht das CEisObj mit dem registrierten Namen <code> regName </code> (CEisObj wurde mit addEisObj
     * angemeldet)
     */
    public boolean removeEisObj(String regName) {
        CEisObj item = (CEisObj) m_tabRegEisObj.get(regName);
        // An unknown name returns false without any change.
        if (item == null)
            return false;

        return removeEisObj(item);
    }

    /**
     * Loescht das CDirectObj mit dem registrierten Namen <code> regName </code> (CDirectObj wurde mit addDirectObj
     * angemeldet)
     */
    public boolean removeDirectObj(String regName) {
        CDirectObj item = (CDirectObj) m_tabRegDirectObj.get(regName);
        if (item == null)
            return false;

        return removeDirectObj(item);
    }

    /**
     * Loescht das CGroupObj mit dem registrierten Namen <code> regName </code> (CGroupObj wurde mit addGroupObj
     * angemeldet)
     */
    public boolean removeGroupObj(String regName) {
        CGroupObj item = (CGroupObj) m_tabRegGroupObj.get(regName);
        if (item == null)
            return false;

        return removeGroupObj(item);
    }

    /**
     * Holt die aktuelle TimeOut fuer die synchronisierten Aufrufe
     */
    public long getSyncTimeOut() {
        // The timeout is a static field of SyncObject, so it is shared by all client instances.
        return SyncObject.timeOutTick;
    }

    /**
     * Setzt die TimeOut fuer die Synchronen Aufrufe
     */
    public void setSyncTimeOut(long timeOutTick) {
        // The value is clamped to the range 0..30000. For example, -5 becomes 0 and 45000 becomes
        // 30000.
        if (timeOutTick < 0)
            timeOutTick = 0;
        SyncObject.timeOutTick = (timeOutTick > 30000 ? 30000 : timeOutTick);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

//
//
//	PRIVATE MANAGEMENT
//
//

    private void __cbisclient_internal(InetAddress ip, int iport) {

        // Hashtable(5, 5) means capacity 5 and load factor 5.0, so a table rehashes only after
        // holding more than five entries per bucket. Vector(5, 5) starts at capacity 5 and grows
        // in steps of 5.
        m_ipAddress = ip;
        m_port = iport;

        m_tabRegEisObj = new Hashtable(5, 5);
        m_tabRegDirectObj = new Hashtable(5, 5);
        m_tabRegGroupObj = new Hashtable(5, 5);

        m_tabItemID = new Hashtable(5, 5);
        m_tabItemHandle = new Hashtable(5, 5);

        m_tabSync = new Hashtable(5, 5);

        m_objStore = new Vector(5, 5);

        m_tabLConn = new Vector();
        m_tabLReg = new Vector();

        m_state = CBIS_STATE_IDLE;
    }

    /**
     * Runs on the thread from startUp. Connection listeners hear each state change on this thread,
     * including the final return to IDLE.
     */
    public void run() {
        // Without an address or port, the state goes back to IDLE with one connection event and
        // the thread ends.
        if (m_ipAddress == null || m_port == 0) {
            if (m_state != CBIS_STATE_IDLE) {
                m_state = CBIS_STATE_IDLE;
                fireConnEvent();
            }
            return;
        }
        // The first event announces the DISCONNECTED state that startUp set.
        fireConnEvent();

        while (true) {
            // The loop ends only here, once shutDown has set IDLE. The state is checked once per
            // pass, so a pass that is blocked in a socket call finishes first.
            if (m_state == CBIS_STATE_IDLE) {
                this.fireConnEvent();
                return;
            }
            switch (m_state) {
                case CBIS_STATE_CONNECTED:

                    // Blocks for the whole connection. It returns only after the socket failed or
                    // was closed.
                    onStateConnected();

                    synchronized (this) {
                        // Keeps an IDLE set by shutDown in the meantime; otherwise the state falls
                        // back to DISCONNECTED so the next pass reconnects.
                        if (m_state != CBIS_STATE_IDLE)
                            m_state = CBIS_STATE_DISCONNECTED;
                    }
                    fireConnEvent();
                    break;

                case CBIS_STATE_DISCONNECTED:
                    // False means the socket could not be opened and 5 seconds have already
                    // passed. The loop retries without firing an event.
                    if (onStateDisconnected() == false)
                    	break;

                    synchronized (this) {
                        if (m_state != CBIS_STATE_IDLE)
                            m_state = CBIS_STATE_CONNECTED;
                    }
                    fireConnEvent();
                    break;
            }
        }
    }

    /**
     * Opens the socket if none is set. A failed connect sleeps 5 seconds and returns false.
     * Interrupts during the sleep are ignored.
     */
    private boolean onStateDisconnected() {
        if (m_cbisSocket == null) {
            try {
                m_cbisSocket = new Socket(m_ipAddress, m_port);
            }
            catch (Exception e) {
            	try {
					Thread.sleep(5000);
				}
				catch (InterruptedException ie) { }

				return false;
            }
        }

        // Applies only after an earlier connection has ended. The socket is already open, so the
        // pause falls between connecting and starting to read.
        if (m_connRetry) {
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException ie) { }
        }
        return true;
    }

    /**
     * Starts CBISClient_init with the store before reading, so that work runs at the same time as
     * incoming telegrams. It then reads telegrams until an exception and afterwards resets every
     * stored item.
     */
    private boolean onStateConnected() {

    	boolean close = true;

        short len, command;
        byte[] header = new byte[4];

        CBISClient_init e = new CBISClient_init(this, m_objStore);
        e.start();

        try {
            DataInputStream in = new DataInputStream(m_cbisSocket.getInputStream());
            while (true) {
                // readFully blocks until all 4 bytes arrive. End of stream throws EOFException,
                // which ends the loop like any I/O error.
                in.readFully(header, 0, 4);

                DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(header));
                // Big-endian: the header bytes 00 10 30 10 give len 16 and command 0x3010
                // (SETVALUEDONE), and then exactly 16 body bytes are read. len is a signed short,
                // so a value above 32767 is negative and new byte[len] throws, which ends the
                // connection.
                len = di1.readShort();
                command = di1.readShort();
                byte[] data = new byte[len];
                in.readFully(data, 0, len);

                // Each body is parsed from its own stream. A handler that reads too few or too
                // many bytes therefore cannot shift the socket stream. An unknown command's body
                // has already been consumed and is ignored.
                DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
                switch (command) {
		            // SERVER TELEGRAMME
	    	        case CBISREGISTRATIONDONE:
	    	            CBISRegistrationDone_reverse(len, di);
	    	            break;
	    	        case CBISREGISTRATIONUPDATE:
	    	            CBISRegistrationUpdate(len, di);
	    	            break;
	    	        case CBISREGISTRATIONTERM:
	    	            CBISRegistrationTerm_reverse(len, di);
	    	            break;
	    	        case CBISSETVALUEDONE:
	    	            CBISSetValueDone_reverse(len, di);
	    	            break;
	    	        case CBISWRITEDONE:
	    	            CBISWriteDone_reverse(len, di);
	    	            break;
	    	        case CBISACKDATADONE:
	    	            CBISAckDataDone_reverse(len, di);
	    	            break;
	    	        case CBISGETVALUEDONE:
	    	            CBISGetValueDone_reverse(len, di);
	    	            break;
	    	        case CBISREQUESTVALUEDONE:
	    	            CBISRequestValueDone_reverse(len, di);
 	    	        	break;
	    	        case CBISITEMNOTIFICATIONCB01:
	    	            CBISItemNotificationCB01_reverse(len, di);
	    	        	break;
	    	        case CBISITEMNOTIFICATIONCB02:
	    	            CBISItemNotificationCB02_reverse(len, di);
	    	            break;
	    	        case CBISITEMNOTIFICATIONCB02_255:
	    	            CBISItemNotificationCB02_255_reverse(len, di);
	    	            break;
	    	        case CBISITEMSTATUSCB01:
	    	            CBISItemStatusCB01_reverse(len, di);
	    	            break;
	    	        case CBISITEMSTATUSCB02:
	    	            CBISItemStatusCB02_reverse(len, di);
	    	            break;
	    	        case CBISITEMSTATUSCB02_255:
	    	            CBISItemStatusCB02_255_reverse(len, di);
	    	            break;
                } // end switch

            } // end while
        } // end try

        catch (Exception e1) {
        	// On the error path, the socket is closed and cleared here. close=false then skips the
        	// second close below and becomes the return value, which run() does not use.
        	try { if (m_cbisSocket != null) m_cbisSocket.close(); } catch (Exception ex) {}
	        m_cbisSocket = null;
			close = false;
        } // end catch


//
//			Close Socket and notify all Entrys
//

		synchronized (m_objStore) {
	        // After a connection ends, each CEisObj and CDirectObj gets m_flags and m_flagsReg set
	        // to 0 and a status event. Registration must therefore happen again on the next
	        // connection. Items of other types are left as they are.
	        Enumeration enu = m_objStore.elements();
			while (enu.hasMoreElements()) {
				CBISItem item = (CBISItem) enu.nextElement();

				if (item instanceof CEisObj) {
					CEisObj obj = (CEisObj) item;
					synchronized (obj) {
						obj.m_flags = 0;
						obj.m_flagsReg = 0;
			        }
			        // Fired outside the item lock, so listeners can lock the item themselves.
			        obj.fireEvent(CEisObj.EVENT_STATUS);
				}

				else if (item instanceof CDirectObj) {
					CDirectObj obj = (CDirectObj) item;
					synchronized (obj) {
						obj.m_flags = 0;
						obj.m_flagsReg = 0;
						// Called while holding the item lock, so the direct object's group state
						// follows the cleared flags.
						obj.updateGStates();
			        }
			        obj.fireEvent(CDirectObj.EVENT_STATUS);
				}
			} // end while

		} // end synchronized

        if (close == true) {
            try {
                m_cbisSocket.close();
            }
            catch (Exception ex) {
            }
        }
        // Makes the next connect wait 5 seconds (see onStateDisconnected).
        m_connRetry = true;
        m_cbisSocket = null;
        return close;
    }

    private void fireConnEvent() {
        // Iterates a clone so a listener may add or remove listeners during the callback. The
        // callback runs on the thread that fires the event.
        Vector con = (Vector) m_tabLConn.clone();
        Enumeration enu = con.elements();
        while (enu.hasMoreElements()) {
            CBISClientConnListener l = (CBISClientConnListener) enu.nextElement();
            l.onConnectEvent(this);
        }
    }

    private void fireRegEvent(int param, CBISItem item) {
        Vector reg = (Vector) m_tabLReg.clone();
        Enumeration enu = reg.elements();
        while (enu.hasMoreElements()) {
            CBISClientRegListener l = (CBISClientRegListener) enu.nextElement();
            // Any param other than ADD or REMOVE notifies nobody.
            switch (param) {
                case REG_EVENT_ADD:
                    l.onRegistrationAdded(item);
                    break;

                case REG_EVENT_REMOVE:
                    l.onRegistrationRemoved(item);
                    break;
            }
        }
    }

//
//
//				REGISTRRATION Requests SEND to Server
//
//

    protected boolean CBISRegisterEisObj(CEisObj item) throws IOException {

        // Checks and marks the item under its lock. It clears the ITEM_FLAG_REGS bits, sets
        // REG_REQ, and takes device, item name and sub-object from the item's registrator. It
        // returns false without sending if the REG flag is already set.
        String device;
        String server;
        short subobj;
        int timestamp, id;
        int size;

        synchronized (item) {
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) != 0) {   // bereits registriert

                return false;
            }

            item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REGS;
            item.m_flagsReg = item.m_flagsReg | CBISItem.ITEM_FLAG_REG_REQ;   // Registrierung gesendet

            device = item.m_registrator.getDevice(item.m_registrationName);
            server = item.m_registrator.getItem(item.m_registrationName);
            id = item.m_iID;
            subobj = item.m_registrator.getSubObject(item.m_registrationName);
        }

        // je String: Kopf (4) + Laenge/Typ (4) + Zeichen
        size = LEN_REGISTERBYNAME +
                (8 + device.length()) +
                (8 + server.length()) +
                LEN_CBISH + LEN_CBISSUBOBJ;		// SubObj

        // Example: device "AB" and item "XYZ" give size = 8 + (8+2) + (8+3) + 4 + 2 = 35, plus 4
        // header bytes, so 39 bytes go out. Sizes count chars while getBytes() writes bytes in the
        // platform charset, so the declared lengths match the data only when each char is one
        // byte.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(CBISREGISTERITEM);
        // Seconds since the epoch, cut to an int.
        timestamp = (int)(new Date().getTime() / 1000);
        dout.writeInt(timestamp);
        dout.writeInt(id);

        // Each string is an outer block (length 4+n, tag) that wraps an inner block (length n,
        // CBISSTRING) followed by the bytes. For "AB" this gives 00 06 00 11 00 02 00 01 41 42.
        dout.writeShort(LEN_CBISH + device.length());
        dout.writeShort(CBISDEVICESTRING);
        dout.writeShort(device.length());
        dout.writeShort(CBISSTRING);
        dout.write(device.getBytes());

        dout.writeShort(LEN_CBISH + server.length());
        dout.writeShort(CBISITEMSTRING);
        dout.writeShort(server.length());
        dout.writeShort(CBISSTRING);
        dout.write(server.getBytes());

        // A sub-object block with a 2-byte body holding the sub-object number from the
        // registrator.
        dout.writeShort(LEN_CBISSUBOBJ);
        dout.writeShort(CBISSUBOBJ);
        dout.writeShort(subobj);

        try {
            // The telegram is written and flushed under the client lock, so it does not interleave
            // with other senders that take the same lock.
            synchronized (this) {
                m_cbisSocket.getOutputStream().write(bo.toByteArray());
                m_cbisSocket.getOutputStream().flush();
            }
        }
        catch (Exception e) {
            // On a failed send, REG_REQ is cleared again so a later call can retry. No status
            // event is fired.
            synchronized (item) {
                item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REG_REQ;
            }
            return false;
        }
        // The status event reports that the request was sent. Confirmation arrives later in
        // CBISRegistrationDone_reverse.
        item.fireEvent(CEisObj.EVENT_STATUS);

        return true;
    }

    /**
     * Same flag handling as CBISRegisterEisObj, but with one string block. The registration name
     * itself is sent under the device tag, with no item string and no sub-object.
     */
    protected boolean CBISRegisterDirectObj(CDirectObj item) throws IOException {

        String server;
        int timestamp, id;
        int size;

        synchronized (item) {
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) != 0) {   // bereits registriert

                return false;
            }

            item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REGS;
            item.m_flagsReg = item.m_flagsReg | CBISItem.ITEM_FLAG_REG_REQ;   // Registrierung gesendet

            server = item.m_registrationName;
            id = item.m_iID;
        }

        // Example: a name of 3 chars gives 8 + 11 = 19 body bytes and a 23-byte telegram.
        size = LEN_REGISTERBYNAME +
                (8 + server.length());

        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(CBISREGISTERDIRECT);
        timestamp = (int)(new Date().getTime() / 1000);
        dout.writeInt(timestamp);
        dout.writeInt(id);

        dout.writeShort(LEN_CBISH + server.length());
        dout.writeShort(CBISDEVICESTRING);
        dout.writeShort(server.length());
        dout.writeShort(CBISSTRING);
        dout.write(server.getBytes());

        try {
            synchronized (this) {
                m_cbisSocket.getOutputStream().write(bo.toByteArray());
                m_cbisSocket.getOutputStream().flush();
            }
        }
        catch (Exception e) {
            synchronized (item) {
                item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REG_REQ;
            }
            return false;
        }
        item.fireEvent(CDirectObj.EVENT_STATUS);

        return true;
    }

    /**
     * Sends nothing unless the REG flag is set. It sends the server handle m_hEntry, not the local
     * ID, as timestamp, handle and class (12 bytes). The item's flags are not changed here.
     */
    protected void CBISUnRegisterEisObj(CEisObj item) throws IOException {

        int timestamp, id;
        int size;

        synchronized (item) {
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) == 0) {   // nicht registriert

                return;
            }
            id = item.m_hEntry;
        }

        size = LEN_UNREGISTERITEM;

        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(CBISUNREGISTERITEM);
        timestamp = (int)(new Date().getTime() / 1000);
        dout.writeInt(timestamp);
        dout.writeInt(id);
        dout.writeInt(CBIS_CLASS_IC);

        // Written without the client lock. An IOException reaches the caller, and removeEisObj
        // swallows it.
        m_cbisSocket.getOutputStream().write(bo.toByteArray());
        m_cbisSocket.getOutputStream().flush();
    }

    /**
     * Same telegram as CBISUnRegisterEisObj, built from the direct object's handle.
     */
    protected void CBISUnRegisterDirectObj(CDirectObj item) throws IOException {

        int timestamp, id;
        int size;

        synchronized (item) {
            if ((item.m_flagsReg & CBISItem.ITEM_FLAG_REG) == 0) {   // nicht registriert

                return;
            }
            id = item.m_hEntry;
        }

        size = LEN_UNREGISTERITEM;

        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(CBISUNREGISTERITEM);
        timestamp = (int)(new Date().getTime() / 1000);
        dout.writeInt(timestamp);
        dout.writeInt(id);
        dout.writeInt(CBIS_CLASS_IC);

        m_cbisSocket.getOutputStream().write(bo.toByteArray());
        m_cbisSocket.getOutputStream().flush();
    }

//
//
// 			HANDLE FUNCTIONS TO SEND COMMANDS REQUESTS TO SERVER
//
//

    protected boolean CBISSetValue(CEisObj item, int data[], Object param,
                                   boolean sync) throws CBISException {

        // Sends 14 value bytes for the item's handle. A SyncObject is created when param is given
        // (asynchronous answer as a CHint) or when sync is requested and useSynchronisation is on.
        // With sync=true, useSynchronisation off and no param, nothing is tracked and true is
        // returned at once.
        SyncObject hint = null;
        CHint object = null;
        boolean result = true;
        byte byte_data[] = new byte[14];
        int size;
        int synId;
        int timeStamp;
        int id;

        if (param == null)
            object = null;
        else
            object = new CHint(item, CHint.SETVALUE, param);
        if ( (useSynchronisation && sync) || object != null) {
            hint = new SyncObject(object, sync);
            m_tabSync.put(new Integer(hint.getID()), hint);   // before sending: the answer may come at once
        }

        synchronized (item) {
            id = item.m_hEntry;
        }

        try {
            size = LEN_CBISSETVALUE;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
            DataOutputStream dout = new DataOutputStream(bo);

            // Copies up to 14 values, keeping the low 8 bits of each; slots that are not filled
            // stay 0. For example, {0x1FF, 7} becomes FF 07 followed by twelve zero bytes.
            for (int i = 0; i < 14 && i < data.length; i++)
                byte_data[i] = (byte) data[i];

            dout.writeShort(size);
            dout.writeShort(CBISSETVALUE);
            timeStamp = (int)(new Date().getTime() / 1000);
            dout.writeInt(timeStamp);
            if (hint == null)
                synId = 0;
            else
                synId = hint.getID();
            // Sync ID 0 goes out when no SyncObject was made, so the done handler finds no entry
            // for it.
            dout.writeInt(synId);
            dout.writeInt(id);
            dout.write(byte_data);

            // Any exception, including one from a null socket, becomes a CBISException below.
            m_cbisSocket.getOutputStream().write(bo.toByteArray());
            m_cbisSocket.getOutputStream().flush();
        }
        catch (Exception e) {
            throw new CBISException("SetValue :" + e.getMessage());
        }
        // Only synchronous callers wait. If sync() returns false, the result is false; otherwise
        // it is m_result, which the done handler set from error code 0. An asynchronous call
        // returns true at once, and the done handler later fires EVENT_UPDATEUI and removes the
        // entry.
        if (hint != null) {
            if (sync) {
            	result = hint.sync();
                if (result)
                    result = hint.m_result;
                m_tabSync.remove(new Integer(hint.getID()));
            }
        }
        return result;
    }

    protected boolean CBISAckData(CEisObj item, Object param,
                                  boolean sync) throws CBISException {

        // Same flow as CBISSetValue, but the body is only timestamp, sync ID and handle (12
        // bytes), and the answer comes as CBISACKDATADONE.
        SyncObject hint = null;
        CHint object = null;
        boolean result = true;
        int size;
        int synId;
        int timeStamp;
        int id;

        if (param == null)
            object = null;
        else
            object = new CHint(item, CHint.ACKDATA, param);
        if ( (useSynchronisation && sync) || object != null) {
            hint = new SyncObject(object, sync);
            m_tabSync.put(new Integer(hint.getID()), hint);   // before sending: the answer may come at once
        }

        synchronized (item) {
            id = item.m_hEntry;
        }

        try {
            size = LEN_CBISACKDATA;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
            DataOutputStream dout = new DataOutputStream(bo);

            dout.writeShort(size);
            dout.writeShort(CBISACKDATA);
            timeStamp = (int)(new Date().getTime() / 1000);
            dout.writeInt(timeStamp);
            if (hint == null)
                synId = 0;
            else
                synId = hint.getID();
            dout.writeInt(synId);
            dout.writeInt(id);

            m_cbisSocket.getOutputStream().write(bo.toByteArray());
            m_cbisSocket.getOutputStream().flush();
        }
        catch (Exception e) {
            throw new CBISException("SetValue :" + e.getMessage());
        }
        if (hint != null) {
            if (sync) {
            	result = hint.sync();
                if (result)
                    result = hint.m_result;
                m_tabSync.remove(new Integer(hint.getID()));
            }
        }
        return result;
    }

    protected boolean CBISWrite(CDirectObj item, int data[], Object param,
                                boolean sync) throws CBISException {

        // Same flow as CBISSetValue for a CDirectObj with 30 raw bytes. data must hold at least 30
        // elements; a shorter array throws inside the try and surfaces as a CBISException before
        // anything is sent.
        SyncObject hint = null;
        CHint object = null;
        boolean result = true;
        byte byte_data[] = new byte[30];
        int size;
        int synId;
        int timeStamp;
        int id;

        if (param == null)
            object = null;
        else
            object = new CHint(item, CHint.WRITEREQUEST, param);
        if ( (useSynchronisation && sync) || object != null) {
            hint = new SyncObject(object, sync);
            m_tabSync.put(new Integer(hint.getID()), hint);   // before sending: the answer may come at once
        }

        synchronized (item) {
            id = item.m_hEntry;
        }

        try {
            size = LEN_CBISWRITE;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
            DataOutputStream dout = new DataOutputStream(bo);

            for (int i = 0; i < 30; i++)
                byte_data[i] = (byte) data[i];

            dout.writeShort(size);
            dout.writeShort(CBISWRITE);
            timeStamp = (int)(new Date().getTime() / 1000);
            dout.writeInt(timeStamp);
            if (hint == null)
                synId = 0;
            else
                synId = hint.getID();
            dout.writeInt(synId);
            dout.writeInt(id);
            dout.write(byte_data);

            m_cbisSocket.getOutputStream().write(bo.toByteArray());
            m_cbisSocket.getOutputStream().flush();
        }
        catch (Exception e) {
            throw new CBISException("Write :" + e.getMessage());
        }
        if (hint != null) {
            if (sync) {
            	result = hint.sync();
                if (result)
                    result = hint.m_result;
                m_tabSync.remove(new Integer(hint.getID()));
            }
        }
        return result;
    }

    protected int[] CBISGetValue(CEisObj item, Object param,
                                 boolean sync) throws CBISException {

        // Returns the 14 answer values only for a synchronous call whose wait succeeded and whose
        // error code was 0. It returns null when there is no wait, after a failed wait, or on a
        // server error. An asynchronous answer arrives as CHint.rawData.
        SyncObject hint = null;
        CHint object = null;
        int result[] = null;
        int size;
        int synId;
        int timeStamp;
        int id;

        if (param == null)
            object = null;
        else
            object = new CHint(item, CHint.GETVALUE, param);
        if ( (useSynchronisation && sync) || object != null) {
            hint = new SyncObject(object, sync);
            m_tabSync.put(new Integer(hint.getID()), hint);   // before sending: the answer may come at once
        }

        synchronized (item) {
            id = item.m_hEntry;
        }

        try {
            size = LEN_CBISGETVALUE;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
            DataOutputStream dout = new DataOutputStream(bo);

            dout.writeShort(size);
            dout.writeShort(CBISGETVALUE);
            timeStamp = (int)(new Date().getTime() / 1000);
            dout.writeInt(timeStamp);
            if (hint == null)
                synId = 0;
            else
                synId = hint.getID();
            dout.writeInt(synId);
            dout.writeInt(id);

            m_cbisSocket.getOutputStream().write(bo.toByteArray());
            m_cbisSocket.getOutputStream().flush();
        }
        catch (Exception e) {
            throw new CBISException("GetValue :" + e.getMessage());
        }
        if (hint != null) {
            if (sync) {
				// m_data stays null when the server reported an error, so result is null then too.
				if (hint.sync() == true)
					result = hint.m_data;
                m_tabSync.remove(new Integer(hint.getID()));
            }
        }
        return result;
    }

    protected boolean CBISRequestValue(CEisObj item, Object param,
                                       boolean sync) throws CBISException {

        // Same flow as CBISAckData with command REQUESTVALUE. The handle is read from
        // item.m_hEntry again when it is written.
        SyncObject hint = null;
        CHint object = null;
        boolean result = true;
        int size;
        int synId;
        int timeStamp;
        int id;

        if (param == null)
            object = null;
        else
            object = new CHint(item, CHint.REQUESTVALUE, param);
        if ( (useSynchronisation && sync) || object != null) {
            hint = new SyncObject(object, sync);
            m_tabSync.put(new Integer(hint.getID()), hint);   // before sending: the answer may come at once
        }

        synchronized (item) {
            id = item.m_hEntry;
        }

        try {
            size = LEN_CBISREQUESTVALUE;
            ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
            DataOutputStream dout = new DataOutputStream(bo);

            dout.writeShort(size);
            dout.writeShort(CBISREQUESTVALUE);
            timeStamp = (int)(new Date().getTime() / 1000);
            dout.writeInt(timeStamp);
            if (hint == null)
                synId = 0;
            else
                synId = hint.getID();
            dout.writeInt(synId);
            dout.writeInt(item.m_hEntry);

            m_cbisSocket.getOutputStream().write(bo.toByteArray());
            m_cbisSocket.getOutputStream().flush();
        }
        catch (Exception e) {
            throw new CBISException("RequestValue :" + e.getMessage());
        }

        if (hint != null) {
            if (sync) {
            	result = hint.sync();
                if (result)
                    result = hint.m_result;
                m_tabSync.remove(new Integer(hint.getID()));
            }
        }
        return result;
    }

//=============================================================================================

//
//				Received by Server
//
//

    private void CBISItemConfigurationCB01_reverse(CEisObj item, short len, DataInputStream di,
                                                   int timeStamp) {
        // Reads a CB01 configuration from the RegistrationDone/Update stream. len is this
        // sub-object's size and must be at least 13. m_nDataType is read and then overwritten with
        // 0, and m_nEisType is set to 1.
        short item_len = LEN_CBISITEMCONFIGURATIONCB01;
        short sub_obj_len, sub_cmd;

        if (len < item_len)
            return;

        try {
            synchronized (item) {
                // Only the low 16 bits of m_flags come from the server; the upper bits stay. For
                // example, 0x00050003 with a received 0x0000ABCD becomes 0x0005ABCD.
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_nVersion = di.readShort();
                item.m_nObj = di.readShort();
                item.m_nDataType = di.readShort();
                item.m_nObjType = di.readShort();
                item.m_data[0] = di.readUnsignedByte();

                item.m_nEisType = 1;
                item.m_nDataType = 0;
                item.m_timeCmd = timeStamp;

                // Unterobjekte: Laenge, Kommando, Daten
                while (len - item_len >= LEN_CBISH) {
                    sub_obj_len = di.readShort();
                    sub_cmd = di.readShort();
                    if (sub_obj_len <= 0)
                        break;
                    switch (sub_cmd) {
                        case CBISSTRING:
                            item.m_name = CBISString_reverse(sub_obj_len, di);
                            break;
                    } // end of Switch
                    item_len = (short) (item_len + LEN_CBISH + sub_obj_len);
                }
            } // synchronized

            // Fired outside the item lock once all fields are set. A read error skips the event
            // and is swallowed.
            item.fireEvent(CEisObj.EVENT_CONFIGURATION);
        }
        catch (Exception e) {
        }
    } // END of CBISItemConfigurationCB01_reverse


    /**
     * Reads the full 48-byte CB02 configuration. The int after m_apci is read and dropped.
     * m_timeStamp is stored as the signed int without the unsigned step used by the notification
     * handler. The trailing sub-objects may set the name and the group address list.
     */
    private void CBISItemConfigurationCB02_reverse(CEisObj item, short len, DataInputStream di,
                                                   int timeStamp) {
        short item_len = LEN_CBISITEMCONFIGURATIONCB02;
        short sub_obj_len, sub_cmd;

        if (len < item_len)
            return;

        try {
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_nVersion = di.readShort();
                item.m_nObj = di.readShort();
                item.m_nSubObj = di.readShort();
                item.m_nEisType = di.readShort();
                item.m_nDataType = di.readShort();
                item.m_nChannel = di.readShort();
                item.m_nCondition = di.readShort();
                item.m_nParam1 = di.readShort();
                item.m_timeStamp = di.readInt();
                item.m_timeStampStatus = di.readInt();
                item.m_apci = di.readShort();
                di.readInt();
                item.m_timeCmd = timeStamp;
                for (int i = 0; i < 14; i++)
                    item.m_data[i] = di.readUnsignedByte();

                // Unterobjekte: Laenge, Kommando, Daten
                while (len - item_len >= LEN_CBISH) {
                    sub_obj_len = di.readShort();
                    sub_cmd = di.readShort();
                    if (sub_obj_len <= 0)
                        break;
                    switch (sub_cmd) {
                        case CBISSTRING:
                            item.m_name = CBISString_reverse(sub_obj_len, di);
                            break;

                        case CBISGROUPS:
                            // m_nGrpAddress always equals the length of the list just read.
                            item.m_pGroupAddress = CBISGroups_reverse(sub_obj_len, di);
                            item.m_nGrpAddress = (short) item.m_pGroupAddress.length;
                            break;
                    } // end of switch
                    item_len = (short) (item_len + LEN_CBISH + sub_obj_len);
                }
            } // synchronized
            item.fireEvent(CEisObj.EVENT_CONFIGURATION);
        }
        catch (Exception e) {
        }
    } // END CBISItemConfigurationCB02_reverse

    /**
     * Requires exactly 6 bytes and sets only the low flag bits, the version and the command time.
     */
    private void CBISItemConfigurationCB02_255_reverse(CDirectObj item, short len,
            DataInputStream di, int timeStamp) {
        if (LEN_CBISITEMCONFIGURATIONCB02_255 != len)
            return;
        try {

            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_nVersion = di.readShort();
                item.m_timeCmd = timeStamp;
                item.updateGStates();

            }
            item.fireEvent(CDirectObj.EVENT_CONFIGURATION, null);
        }
        catch (Exception e) {
        }
    } // END CBISItemConfigurationCB02_255_reverse

//
//				CBIS Datatype
//				CBISString
//				CBISGroups
//

    private String CBISString_reverse(short len, DataInputStream di) throws IOException {
        // Reads up to len bytes and decodes them in the platform charset. No terminator is
        // stripped.
        String st;
        byte data[];
        data = new byte[len];
        di.read(data);
        st = new String(data);
        return st;
    }

    /**
     * The entry count comes from the first short of the data, not from len, and each address is
     * one short. So 00 02 11 01 11 02 gives two entries. A negative count throws, and the caller
     * swallows the exception.
     */
    private short[] CBISGroups_reverse(short len, DataInputStream di) throws IOException {
        short net[];
        short x = di.readShort();
        net = new short[x];

        for (int i = 0; i < x; i++)
            net[i] = di.readShort();
        return net;
    }

    /**
     * The answer to a register request: timestamp, local ID, server handle, class and error code
     * (20 bytes), then sub-objects. An unknown local ID is ignored. A non-zero error sets REG_ERR
     * and fires a status event.
     */
    private void CBISRegistrationDone_reverse(short len, DataInputStream di) {

        int timeStamp, id, regId, classId, errorCode;
        short item_len = LEN_CBISREGISTRATION_DONE;
        short sub_obj_len, sub_cmd;

        if (len < item_len)
            return;
        try {
            timeStamp = di.readInt();
            id = di.readInt();
            regId = di.readInt();
            classId = di.readInt();
            errorCode = di.readInt();
            CBISItem item = null;
            if ((item = (CBISItem) m_tabItemID.get(new Integer(id))) == null)
                return;

            // Registrierung fehlgeschlagen
            if (errorCode != 0) {
                synchronized (item) {
                    item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REGS;
                    item.m_flagsReg = item.m_flagsReg | CBISItem.ITEM_FLAG_REG_ERR;
                }
                if (item instanceof CEisObj)
                    ((CEisObj)item).fireEvent(CEisObj.EVENT_STATUS);
                else if (item instanceof CDirectObj)
                    ((CDirectObj)item).fireEvent(CDirectObj.EVENT_STATUS);
                return;
            }

            // Marked registered before the class is checked.
            synchronized (item) {
                item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REGS;
                item.m_flagsReg = item.m_flagsReg | CBISItem.ITEM_FLAG_REG;
            }

            switch (classId) {
                case CBIS_CLASS_IC:
                    // The item's own class ID must match as well, otherwise no handle is stored.
                    if (item.getCBISClassID() != classId)
                        return;
                    if (item instanceof CEisObj)
                        ((CEisObj)item).m_hEntry = regId;
                    else if (item instanceof CDirectObj)
                        ((CDirectObj)item).m_hEntry = regId;
                    // From here on, notifications for this handle reach the item.
                    m_tabItemHandle.put(new Integer(regId), item);

                    // Unterobjekte: Laenge, Kommando, Daten
                    while (len - item_len >= LEN_CBISH) {
                        sub_obj_len = di.readShort();
                        sub_cmd = di.readShort();
                        if (sub_obj_len <= 0)
                            break;
                        switch (sub_cmd) {
                            case CBISITEMCONFIGURATIONCB01:
                                CBISItemConfigurationCB01_reverse((CEisObj)item, sub_obj_len,
                                        di, timeStamp);
                                break;

                            case CBISITEMCONFIGURATIONCB02:
                                CBISItemConfigurationCB02_reverse((CEisObj)item, sub_obj_len,
                                        di, timeStamp);
                                break;

                            case CBISITEMCONFIGURATIONCB02_255:
                                CBISItemConfigurationCB02_255_reverse( (CDirectObj)item,
                                        sub_obj_len, di, timeStamp);
                                break;
                        } // END switch
                        item_len = (short) (item_len + LEN_CBISH + sub_obj_len);
                    }
                    break;
                default:
                    return;
            } // END switch
        }
        catch (Exception e) {
        }
    } // END CBISRegistrationDone_reverse

    /**
     * The same as RegistrationDone, except that the item is found by server handle, there is no
     * error code, and the handle table is not changed.
     */
    private void CBISRegistrationUpdate(short len, DataInputStream di) {
        int timeStamp, regId, classId;
        short item_len = LEN_CBISREGISTRATION_UPDATE;
        short sub_obj_len, sub_cmd;

        if (len < item_len)
            return;

        try {

            timeStamp = di.readInt();
            regId = di.readInt();
            classId = di.readInt();
            CBISItem item = null;

            if ((item = (CBISItem) m_tabItemHandle.get(new Integer(regId))) == null)
                return;

            synchronized (item) {
                item.m_flagsReg = item.m_flagsReg & ~CBISItem.ITEM_FLAG_REGS;
                item.m_flagsReg = item.m_flagsReg | CBISItem.ITEM_FLAG_REG;
            }

            switch (classId) {
                case CBIS_CLASS_IC:
                    if (item.getCBISClassID() != classId)
                        return;
                    if (item instanceof CEisObj)
                        ((CEisObj)item).m_hEntry = regId;
                    else if (item instanceof CDirectObj)
                        ((CDirectObj)item).m_hEntry = regId;
                    // Unterobjekte: Laenge, Kommando, Daten
                    while (len - item_len >= LEN_CBISH) {
                        sub_obj_len = di.readShort();
                        sub_cmd = di.readShort();
                        if (sub_obj_len <= 0)
                            break;
                        switch (sub_cmd) {
                            case CBISITEMCONFIGURATIONCB01:
                                CBISItemConfigurationCB01_reverse((CEisObj)item, sub_obj_len,
                                        di, timeStamp);
                                break;

                            case CBISITEMCONFIGURATIONCB02:
                                CBISItemConfigurationCB02_reverse((CEisObj)item, sub_obj_len,
                                        di, timeStamp);
                                break;

                            case CBISITEMCONFIGURATIONCB02_255:
                                CBISItemConfigurationCB02_255_reverse( (CDirectObj)item,
                                        sub_obj_len, di, timeStamp);
                                break;
                        } // END switch
                        item_len = (short) (item_len + LEN_CBISH + sub_obj_len);
                    }
                    break;
                default:
                    return;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * The server ends a registration. The handle entry is removed, the handle and flags are reset
     * to 0 and REG_ERR is set, and a status event is fired. The item stays in the name and ID
     * tables, so register* can register it again.
     */
    private void CBISRegistrationTerm_reverse(short len, DataInputStream di) {
        int timeStamp, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
            Integer handle;
            Object o;
            handle = new Integer(rItemId);
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(handle)) == null)
                return;

            m_tabItemHandle.remove(handle);

            if (o instanceof CEisObj) {
                CEisObj item = (CEisObj) o;
                synchronized (item) {
                    item.m_hEntry = 0;
                    item.m_flags = 0;
                    item.m_flagsReg = CBISItem.ITEM_FLAG_REG_ERR;
                    item.m_timeCmd = timeStamp;
                }
                item.fireEvent(CEisObj.EVENT_STATUS);
            }
            else if (o instanceof CDirectObj) {
                CDirectObj item = (CDirectObj) o;
                synchronized (item) {
                    item.m_hEntry = 0;
                    item.m_flags = 0;
                    item.m_flagsReg = CBISItem.ITEM_FLAG_REG_ERR;
                    item.m_timeCmd = timeStamp;
                    item.updateGStates();
                }
                item.fireEvent(CDirectObj.EVENT_STATUS);
            }
        }
        catch (Exception e) {
        }
    } // END CBISRegistrationTerm_reverse

    /**
     * Requires exactly 13 bytes and finds the item by handle. A handle that belongs to a
     * CDirectObj fails the cast, and the catch swallows the exception.
     */
    private void CBISItemNotificationCB01_reverse(short len, DataInputStream di) {
        if (len != LEN_CBISITEMNOTIFICATIONCB01)
            return;
        CEisObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CEisObj) o;
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_data[0] = di.readUnsignedByte();
                item.m_timeCmd = timeStamp;
            }
            item.fireEvent(CEisObj.EVENT_NOTIFICATION);
        }
        catch (Exception e) {
        }
    } // END CBISItemNotificationCB01_reverse

    private void CBISItemNotificationCB02_reverse(short len, DataInputStream di) {
        if (len != LEN_CBISITEMNOTIFICATIONCB02)
            return;
        CEisObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CEisObj) o;
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_timeStamp = di.readInt();
                // The timestamp is read as a signed int and mapped to its unsigned value. For
                // example, -1 becomes 0x100000000 - 1 = 4294967295.
                if (item.m_timeStamp < 0)
                    item.m_timeStamp = 0x100000000L + item.m_timeStamp; // OVERFLOW: unsigned
                item.m_apci = di.readShort();
                item.m_timeCmd = timeStamp;
                for (int i = 0; i < 14; i++)
                    item.m_data[i] = di.readUnsignedByte();
            }
            item.fireEvent(CEisObj.EVENT_NOTIFICATION);
        }
        catch (Exception e) {
        }

    } // END CBISItemNotificationCB02_reverse

    /**
     * Requires exactly 46 bytes and stores 30 raw bytes. Byte 1 decides between an indication and
     * a confirmation event; any other value updates the data and group listeners but fires no
     * event.
     */
    private void CBISItemNotificationCB02_255_reverse(short len, DataInputStream di) {
        if (len != LEN_CBISITEMNOTIFICATIONCB02_255)
            return;
        CDirectObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CDirectObj) o;

            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_timeStamp = di.readInt();
                if (item.m_timeStamp < 0)
                    item.m_timeStamp = 0x100000000L + item.m_timeStamp;

                for (int i = 0; i < 30; i++)
                    item.m_rawData[i] = di.readUnsignedByte();
                item.m_timeCmd = timeStamp;
                // The group listeners are updated while holding the item lock, before any event.
                item.updateGListeners();
            }
            if (item.m_rawData[1] == CDirectObj.L_DATA_INDICATION)
                item.fireEvent(CDirectObj.EVENT_INDICATION, null);
            else if (item.m_rawData[1] == CDirectObj.L_DATA_CONFIRMATION)
                item.fireEvent(CDirectObj.EVENT_CONFIRM, null);
        }
        catch (Exception e) {
        }
    } // END CBISItemNotificationCB02_255_reverse

    /**
     * Like NotificationCB01, but it fires a status event instead of a notification.
     */
    private void CBISItemStatusCB01_reverse(short len, DataInputStream di) {
        if (LEN_CBISITEMSTATUSCB01 != len)
            return;
        CEisObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CEisObj) o;
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_data[0] = di.readUnsignedByte();
                item.m_timeCmd = timeStamp;
            }
            item.fireEvent(CEisObj.EVENT_STATUS);
        }
        catch (Exception e) {
        }
    } // END CBISItemStatusCB01_reverse

    /**
     * Requires exactly 30 bytes: flags, the status timestamp as a signed int, and 14 data bytes.
     */
    private void CBISItemStatusCB02_reverse(short len, DataInputStream di) {
        if (LEN_CBISITEMSTATUSCB02 != len)
            return;
        CEisObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CEisObj) o;
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_timeStampStatus = di.readInt();
                item.m_timeCmd = timeStamp;
                for (int i = 0; i < 14; i++)
                    item.m_data[i] = di.readUnsignedByte();
            }
            item.fireEvent(CEisObj.EVENT_STATUS);
        }
        catch (Exception e) {
        }
    } // END CBISItemStatusCB02_reverse

    /**
     * Requires exactly 12 bytes. Only the low flag bits and the command time change, and then the
     * group states are updated.
     */
    private void CBISItemStatusCB02_255_reverse(short len, DataInputStream di) {
        if (LEN_CBISITEMSTATUSCB02_255 != len)
            return;
        CDirectObj item;
        int timeStamp, rItemId;

        try {
            timeStamp = di.readInt();
            rItemId = di.readInt();
            Object o;
            // Pruefen ob in der Hashtabelle
            if ((o = m_tabItemHandle.get(new Integer(rItemId))) == null)
                return;
            item = (CDirectObj) o;
            synchronized (item) {
                item.m_flags = item.m_flags & ~0xFFFF;
                item.m_flags = item.m_flags | (0xFFFF & di.readInt());
                item.m_timeCmd = timeStamp;
                item.updateGStates();
            }
            item.fireEvent(CDirectObj.EVENT_STATUS);
        }
        catch (Exception e) {
        }
    } // END CBISItemStatusCB02_255_reverse

    /**
     * The body is timestamp, sync ID, handle and error code. An unknown sync ID is ignored, which
     * includes late answers after the caller gave up. A synchronous waiter is woken and reads
     * m_result. Otherwise the CHint gets the result and the time in milliseconds, and
     * EVENT_UPDATEUI is fired.
     */
    private void CBISSetValueDone_reverse(short len, DataInputStream di) {
        CHint object = null;
        if (len != LEN_CBISSETVALUEDONE)
            return;
        int timeStamp, syncId, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            syncId = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
        }
        catch (Exception e) {
            return;
        }

        SyncObject so;
        Integer hint = new Integer(syncId);
        // Pruefen ob in der Hashtabelle
        if ((so = (SyncObject) m_tabSync.get(hint)) == null)
            return;
        so.m_result = (errorCode == 0 ? true : false);
        if (so.isSynchron())
            so.signal();
        else {
            object = so.getObject();
            object.result = so.m_result;
            object.timeCmd = new Date(timeStamp * 1000L);
            CEisObj item = (CEisObj) m_tabItemHandle.get(new Integer(rItemId));
            if (item != null)   // not when the item was removed meanwhile
                item.fireEvent(CEisObj.EVENT_UPDATEUI, object);
        }
        // Removed here as well as by the synchronous caller. Removing a key that is already gone
        // from a Hashtable has no effect.
        m_tabSync.remove(hint);
    } // END CBISSetValueDone_reverse

    /**
     * The same as CBISSetValueDone_reverse, for the answer to CBISAckData.
     */
    private void CBISAckDataDone_reverse(short len, DataInputStream di) {
        CHint object = null;
        if (len != LEN_CBISACKDATADONE)
            return;
        int timeStamp, syncId, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            syncId = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
        }
        catch (Exception e) {
            return;
        }

        SyncObject so;
        Integer hint = new Integer(syncId);
        // Pruefen ob in der Hashtabelle
        if ((so = (SyncObject) m_tabSync.get(hint)) == null)
            return;
        so.m_result = (errorCode == 0 ? true : false);
        if (so.isSynchron())
            so.signal();
        else {
            object = so.getObject();
            object.result = so.m_result;
            object.timeCmd = new Date(timeStamp * 1000L);
            CEisObj item = (CEisObj) m_tabItemHandle.get(new Integer(rItemId));
            if (item != null)   // not when the item was removed meanwhile
                item.fireEvent(CEisObj.EVENT_UPDATEUI, object);
        }
        m_tabSync.remove(hint);
    } // END CBISAckDataDone_reverse

    /**
     * The same as CBISSetValueDone_reverse, except that the item is a CDirectObj and the event is
     * EVENT_UPDATE_UI.
     */
    private void CBISWriteDone_reverse(short len, DataInputStream di) throws CBISException {
        CHint object = null;
        if (len != LEN_CBISWRITEDONE)
            return;
        int timeStamp, syncId, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            syncId = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
        }
        catch (Exception e) {
            return;
        }

        SyncObject so;
        Integer hint = new Integer(syncId);
        // Pruefen ob in der Hashtabelle
        if ((so = (SyncObject) m_tabSync.get(hint)) == null)
            return;
        so.m_result = (errorCode == 0 ? true : false);
        if (so.isSynchron())
            so.signal();
        else {
            object = so.getObject();
            object.result = so.m_result;
            object.timeCmd = new Date(timeStamp * 1000L);
            CDirectObj item = (CDirectObj) m_tabItemHandle.get(new Integer(rItemId));
            if (item != null)   // not when the item was removed meanwhile
                item.fireEvent(CDirectObj.EVENT_UPDATE_UI, object);
        }
        m_tabSync.remove(hint);
    } // END CBISWriteDone_reverse

    /**
     * Like the other done handlers, but on success it reads the 14 data bytes into so.m_data under
     * the lock on so, before signalling, so the waiter sees them. An asynchronous answer moves the
     * data into CHint.rawData.
     */
    private void CBISGetValueDone_reverse(short len, DataInputStream di) {
        CHint object = null;
        if (len != LEN_CBISGETVALUEDONE)
            return;
        int timeStamp, syncId, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            syncId = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
        }
        catch (Exception e) {
            return;
        }
        SyncObject so;
        Integer hint = new Integer(syncId);
        // Pruefen ob in der Hashtabelle
        if ((so = (SyncObject) m_tabSync.get(hint)) == null)
            return;
        try {
            so.m_result = (errorCode == 0 ? true : false);
            if (so.m_result) {
                synchronized (so) {
                    so.m_data = new int[14];
                    for (int i = 0; i < 14; i++)
                        so.m_data[i] = di.readUnsignedByte();
                }
            }
            if (so.isSynchron())
                so.signal();
            else {
                object = so.getObject();
                object.result = so.m_result;
                object.timeCmd = new Date(timeStamp * 1000L);
                object.rawData = so.m_data;
                so.m_data = null;
                CEisObj item = (CEisObj) m_tabItemHandle.get(new Integer(rItemId));
                if (item != null)   // not when the item was removed meanwhile
                    item.fireEvent(CEisObj.EVENT_UPDATEUI, object);
            }
        }
        catch (IOException e) {
            // Daten unvollstaendig, Auftrag wird verworfen
        }
        m_tabSync.remove(hint);

    } // END CBISGetValueDone_reverse

    /**
     * The same as CBISSetValueDone_reverse, for the answer to CBISRequestValue.
     */
    private void CBISRequestValueDone_reverse(short len, DataInputStream di) {
        CHint object = null;
        if (len != LEN_CBISREQUESTVALUEDONE)
            return;
        int timeStamp, syncId, rItemId, errorCode;

        try {
            timeStamp = di.readInt();
            syncId = di.readInt();
            rItemId = di.readInt();
            errorCode = di.readInt();
        }
        catch (Exception e) {
            return;

        }

        SyncObject so;
        Integer hint = new Integer(syncId);
        // Pruefen ob in der Hashtabelle

        if ( (so = (SyncObject) m_tabSync.get(hint)) == null)
            return;

        so.m_result = (errorCode == 0 ? true : false);

        if (so.isSynchron())
            so.signal();
        else {
            object = so.getObject();
            object.result = so.m_result;
            object.timeCmd = new Date(timeStamp * 1000L);
            CEisObj item = (CEisObj) m_tabItemHandle.get(new Integer(rItemId));
            if (item != null)   // not when the item was removed meanwhile
                item.fireEvent(CEisObj.EVENT_UPDATEUI, object);
        }
        m_tabSync.remove(hint);
    } // END CBISRequestValueDone_reverse

//==================================================================================================

//
//
//				Funktions for Management LC
//
//

    protected boolean CBCM_ServiceStart(int serviceID, long timestamp, String serviceName,
                                        String accessStrings, byte data[]) throws IOException {
        // size is 18 fixed bytes plus each part: a string adds its length + 1 for the zero byte,
        // and data adds its length. For example, name "ab", no access strings and 3 data bytes
        // give 18 + 3 + 3 = 24, so 28 bytes go out. The timestamp is cut to an int as the
        // connection ID.
        int size;
        long con_id = timestamp;

        size = LEN_LC_CMD_SERVICE_START_REQ;
        if (serviceName != null)
            size += serviceName.length() + 1;
        if (accessStrings != null)
            size += accessStrings.length() + 1;
        if (data != null)
            size += data.length;

        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(LC_CMD_SERVICE_START_REQ);
        dout.writeShort( (short) serviceID);

        dout.writeInt( (int)con_id);
        // Three tag/length pairs describe the parts. The parts themselves follow in the same order
        // after all three pairs.
        dout.writeShort(0xFFF0); /*  Data 1 */
        if (serviceName != null)
            dout.writeShort( (short) (serviceName.length() + 1));
        else
            dout.writeShort(0);
        dout.writeShort(0xFFF1); /*  Data 2 */
        if (accessStrings != null)
            dout.writeShort( (short) (accessStrings.length() + 1));
        else
            dout.writeShort(0);
        dout.writeShort(0xFFF2); /*  Daten */
        if (data != null)
            dout.writeShort(data.length);
        else
            dout.writeShort(0);

        if (serviceName != null) {
            if (serviceName.length() != 0) {
                // writeBytes writes the low byte of each char, then a zero byte ends the string.
                dout.writeBytes(serviceName);
                dout.writeByte(0);
            }
        }

        if (accessStrings != null) {
            if (accessStrings.length() != 0) {
                dout.writeBytes(accessStrings);
                dout.writeByte(0);
            }
        }

        if (data != null) {
            if (data.length != 0) {
                for (int i = 0; i < data.length; i++)
                    dout.writeByte(data[i]);
            }
        }

        try {
            synchronized (this) {
                m_cbisSocket.getOutputStream().write(bo.toByteArray());
                m_cbisSocket.getOutputStream().flush();
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * The body is only the service ID. Any write error, including one from a null socket, returns
     * false. shutDown calls this before it closes the socket.
     */
    protected boolean CBCM_ServiceStop(int serviceID) throws IOException {
        int size;

        size = LEN_LC_CMD_SERVICE_STOP_REQ;

        ByteArrayOutputStream bo = new ByteArrayOutputStream(size + LEN_CBISH);
        DataOutputStream dout = new DataOutputStream(bo);

        dout.writeShort(size);
        dout.writeShort(LC_CMD_SERVICE_STOP_REQ);
        dout.writeShort( (short) serviceID);

        try {
            synchronized (this) {
                m_cbisSocket.getOutputStream().write(bo.toByteArray());
                m_cbisSocket.getOutputStream().flush();
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

} // end of class
