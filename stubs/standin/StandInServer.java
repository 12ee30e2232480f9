/*
 * STAND-IN: a plain replacement for the server that CBISClient connects to, for trying and
 * testing the library on one machine. The real server stands between client programs and an
 * EIB field bus and commands bus devices; this one has no bus. It keeps the items of a text
 * file, the registrations of each connection and the last data of each group address, and
 * answers the client's telegrams (2-byte body length, 2-byte command, body; big-endian) with
 * the layouts that CBISClient.java writes and reads. It listens on 127.0.0.1 only.
 *
 * Run: java stubs/standin/StandInServer.java PORT ITEMS
 * Typed lines "update device:item" and "end device:item" send a registration update or a
 * registration end to every registration of that item.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    private static final int CLASS_IC = 6;
    private static final int FLAGS_EIS = 0x1000 | 0x400 | 0x1 | 0x8 | 0x40 | 0x4 | 0x10;
    private static final int FLAGS_DIRECT = 0x800 | 0x400;
    private static final int FLAG_ACKDATA = 0x2000;

    /** One EIS item of the items file. */
    static class Item {
        String regName;
        int objNr, version, eisType, dataType, eisCode;
        short[] groups;
        byte[] data = new byte[14];
        int timeStamp;
    }

    /** One registration of a connection; item is null for a direct registration. */
    static class Reg {
        Conn conn;
        int handle;
        Item item;
        int subObj;
    }

    private final ServerSocket server;
    private final Map<String, Item> items = new HashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> groupFrames = new HashMap<>();
    private int nextHandle = 100;
    private int nextPhysAddr = 0x1101;

    public StandInServer(int port, Path itemsFile) throws IOException {
        int objNr = 0;
        for (String line : Files.readAllLines(itemsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#"))
                continue;
            Item item = new Item();
            item.regName = f[0];
            item.objNr = ++objNr;
            item.version = Integer.parseInt(f[1]);
            item.eisType = Integer.parseInt(f[2]);
            item.dataType = Integer.parseInt(f[3]);
            item.eisCode = Integer.parseInt(f[4]);
            String[] groups = f[5].equals("-") ? new String[0] : f[5].split(",");
            item.groups = new short[groups.length];
            for (int i = 0; i < groups.length; i++)
                item.groups[i] = groupAddr(groups[i]);
            for (int i = 0; i < f[6].length() / 2; i++)
                item.data[i] = (byte) Integer.parseInt(f[6].substring(2 * i, 2 * i + 2), 16);
            item.timeStamp = now();
            items.put(item.regName, item);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** "1/2/3" or "1/100" to the 15-bit group address. */
    private static short groupAddr(String text) {
        String[] p = text.split("/");
        int main = Integer.parseInt(p[0]) << 11;
        return (short) (p.length == 3 ? main | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2])
                : main | Integer.parseInt(p[1]));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a background thread. */
    public void start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Conn conn = new Conn(server.accept());
                    conns.add(conn);
                    conn.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "stand-in accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops listening and closes every connection. */
    public void close() throws IOException {
        server.close();
        for (Conn conn : conns)
            conn.socket.close();
    }

    /** Sends a registration update (the configuration again) to every registration of the item. */
    public void update(String regName) {
        for (Reg reg : regsOf(items.get(regName)))
            reg.conn.send(0x3003, body(b -> {
                b.writeInt(now());
                b.writeInt(reg.handle);
                b.writeInt(CLASS_IC);
                writeConfiguration(b, reg);
            }));
    }

    /** Sends a registration end to every registration of the item and drops them. */
    public void end(String regName) {
        for (Reg reg : regsOf(items.get(regName))) {
            reg.conn.regs.remove(reg.handle);
            reg.conn.send(0x3002, body(b -> {
                b.writeInt(now());
                b.writeInt(reg.handle);
                b.writeInt(0);
            }));
        }
    }

    private List<Reg> regsOf(Item item) {
        List<Reg> regs = new ArrayList<>();
        if (item == null) // no such item
            return regs;
        for (Conn conn : conns)
            for (Reg reg : conn.regs.values())
                if (reg.item == item)
                    regs.add(reg);
        return regs;
    }

    interface Body {
        void write(DataOutputStream b) throws IOException;
    }

    private static byte[] body(Body body) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            body.write(new DataOutputStream(bo));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /** Writes the configuration sub-object of a registration: CB02, CB01 or direct. */
    private void writeConfiguration(DataOutputStream b, Reg reg) throws IOException {
        Item item = reg.item;
        byte[] cfg;
        int cmd;
        if (item == null) {
            cmd = 0x3232;
            cfg = body(c -> {
                c.writeInt(FLAGS_DIRECT);
                c.writeShort(2);
            });
        } else if (item.version == 1) {
            cmd = 0x3032;
            cfg = body(c -> {
                synchronized (this) {
                    c.writeInt(FLAGS_EIS);
                    c.writeShort(1);
                    c.writeShort(item.objNr);
                    c.writeShort(item.dataType);
                    c.writeShort(0);
                    c.writeByte(item.data[0]);
                }
                writeString(c, item);
            });
        } else {
            cmd = 0x3132;
            cfg = body(c -> {
                synchronized (this) {
                    c.writeInt(FLAGS_EIS);
                    c.writeShort(2);
                    c.writeShort(item.objNr);
                    c.writeShort(reg.subObj);
                    c.writeShort(item.eisType);
                    c.writeShort(item.dataType);
                    c.writeShort(0);
                    c.writeShort(0);
                    c.writeShort(item.eisCode);
                    c.writeInt(item.timeStamp);
                    c.writeInt(item.timeStamp);
                    c.writeShort(0x80);
                    c.writeInt(0);
                    c.write(item.data);
                }
                writeString(c, item);
                c.writeShort(2 + 2 * item.groups.length);
                c.writeShort(2);
                c.writeShort(item.groups.length);
                for (short g : item.groups)
                    c.writeShort(g);
            });
        }
        b.writeShort(cfg.length);
        b.writeShort(cmd);
        b.write(cfg);
    }

    private static void writeString(DataOutputStream c, Item item) throws IOException {
        byte[] name = item.regName.substring(item.regName.indexOf(':') + 1).getBytes(StandardCharsets.US_ASCII);
        c.writeShort(name.length);
        c.writeShort(1);
        c.write(name);
    }

    /** A notification (or, with status, a status telegram) with the item's data to one registration. */
    private void notify(Reg reg, boolean status) {
        Item item = reg.item;
        byte[] data;
        int timeStamp;
        synchronized (this) {
            data = item.data.clone();
            timeStamp = item.timeStamp;
        }
        int flags = FLAGS_EIS | (status ? FLAG_ACKDATA : 0);
        int cmd = item.version == 1 ? (status ? 0x3033 : 0x3020) : (status ? 0x3133 : 0x3120);
        reg.conn.send(cmd, body(b -> {
            b.writeInt(now());
            b.writeInt(reg.handle);
            b.writeInt(flags);
            if (item.version == 1) {
                b.writeByte(data[0]);
                return;
            }
            b.writeInt(timeStamp);
            if (!status)
                b.writeShort(0x80);
            b.write(data);
        }));
    }

    /** A 0x3121 notification carrying a group frame to a direct registration. */
    private static void sendFrame(Reg reg, byte[] frame) {
        reg.conn.send(0x3121, body(b -> {
            b.writeInt(now());
            b.writeInt(reg.handle);
            b.writeInt(FLAGS_DIRECT | 0x1 | 0x8 | 0x40);
            b.writeInt(now());
            b.write(frame);
        }));
    }

    /** One client connection: reads its telegrams and answers them. */
    class Conn extends Thread {
        final Socket socket;
        final Map<Integer, Reg> regs = new ConcurrentHashMap<>();
        final int physAddr;
        private DataOutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            synchronized (StandInServer.this) {
                physAddr = nextPhysAddr++;
            }
            out = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
        }

        /** Writes one telegram in one write. */
        synchronized void send(int cmd, byte[] body) {
            byte[] telegram = new byte[4 + body.length];
            telegram[0] = (byte) (body.length >> 8);
            telegram[1] = (byte) body.length;
            telegram[2] = (byte) (cmd >> 8);
            telegram[3] = (byte) cmd;
            System.arraycopy(body, 0, telegram, 4, body.length);
            try {
                out.write(telegram);
                out.flush();
            } catch (IOException e) {
                // the reader notices the closed connection
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int len = in.readUnsignedShort();
                    int cmd = in.readUnsignedShort();
                    byte[] data = new byte[len];
                    in.readFully(data);
                    if (!handle(cmd, new DataInputStream(new java.io.ByteArrayInputStream(data))))
                        break;
                }
            } catch (IOException e) {
                // connection closed
            }
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private String readString(DataInputStream in) throws IOException {
            in.readShort();
            in.readShort();
            byte[] text = new byte[in.readShort()];
            in.readShort();
            in.readFully(text);
            return new String(text, StandardCharsets.US_ASCII);
        }

        /** Answers one telegram; false ends the connection. */
        private boolean handle(int cmd, DataInputStream in) throws IOException {
            switch (cmd) {
                case 0xFF00: // service start
                    return true;
                case 0xFF02: // service stop
                    return false;
                case 0x4001: // register item
                case 0x4004: { // register direct
                    in.readInt();
                    int id = in.readInt();
                    String regName = readString(in);
                    Reg reg = new Reg();
                    reg.conn = this;
                    if (cmd == 0x4001) {
                        regName += ":" + readString(in);
                        in.readShort();
                        in.readShort();
                        reg.subObj = in.readShort();
                        reg.item = items.get(regName);
                    }
                    boolean known = cmd == 0x4004 || reg.item != null;
                    if (known) {
                        synchronized (StandInServer.this) {
                            reg.handle = nextHandle++;
                        }
                        regs.put(reg.handle, reg);
                    }
                    send(0x3001, body(b -> {
                        b.writeInt(now());
                        b.writeInt(id);
                        b.writeInt(reg.handle);
                        b.writeInt(CLASS_IC);
                        b.writeInt(known ? 0 : 1);
                        if (known)
                            writeConfiguration(b, reg);
                    }));
                    return true;
                }
                case 0x4003: // unregister
                    in.readInt();
                    regs.remove(in.readInt());
                    return true;
                default:
                    if (cmd < 0x4010 || cmd > 0x4014)
                        return true;
            }
            in.readInt();
            int syncId = in.readInt();
            int handle = in.readInt();
            Reg reg = regs.get(handle);
            boolean direct = cmd == 0x4013;
            int error = reg == null || (reg.item == null) != direct ? 1 : 0;
            byte[] value = new byte[direct ? 30 : 14];
            if (cmd == 0x4010 || direct)
                in.readFully(value);
            if (error == 0 && cmd == 0x4010) {
                synchronized (StandInServer.this) {
                    System.arraycopy(value, 0, reg.item.data, 0, 14);
                    reg.item.timeStamp = now();
                }
            }
            if (error == 0 && cmd == 0x4012) {
                synchronized (StandInServer.this) {
                    value = reg.item.data.clone();
                }
            }
            byte[] answer = value;
            send(cmd - 0x1000, body(b -> {
                b.writeInt(now());
                b.writeInt(syncId);
                b.writeInt(handle);
                b.writeInt(error);
                if (cmd == 0x4012)
                    b.write(answer);
            }));
            if (error != 0)
                return true;
            switch (cmd) {
                case 0x4010: // set value: every registration of the item hears of it
                    for (Reg other : regsOf(reg.item))
                        StandInServer.this.notify(other, false);
                    break;
                case 0x4011: // request value
                    StandInServer.this.notify(reg, false);
                    break;
                case 0x4014: // ack data
                    StandInServer.this.notify(reg, true);
                    break;
                case 0x4013: // write a group telegram
                    write(reg, value);
                    break;
                default:
                    break;
            }
            return true;
        }

        /** Confirms a group frame to its writer, indicates it to every other direct registration. */
        private void write(Reg writer, byte[] frame) {
            frame[3] = (byte) (physAddr >> 8);
            frame[4] = (byte) physAddr;
            frame[1] = 0x3E;
            sendFrame(writer, frame.clone());
            frame[1] = 0x3A;
            for (Conn conn : conns)
                for (Reg reg : conn.regs.values())
                    if (reg.item == null && reg != writer)
                        sendFrame(reg, frame);
            int group = (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
            int service = (frame[8] & 3) << 2 | (frame[9] & 0xC0) >> 6;
            byte[] held;
            synchronized (StandInServer.this) {
                if (service != 0)
                    groupFrames.put(group, frame.clone());
                held = groupFrames.get(group);
            }
            // A read is answered only from the last frame written to that group here, since no bus
            // devices can answer; a group never written gets no response.
            if (service == 0 && held != null) {
                byte[] response = held.clone();
                response[8] = 0;
                response[9] = (byte) (0x40 | response[9] & 0x3F);
                sendFrame(writer, response);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/standin/StandInServer.java PORT ITEMS");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && f[0].equals("update"))
                server.update(f[1]);
            else if (f.length == 2 && f[0].equals("end"))
                server.end(f[1]);
            else if (!line.trim().isEmpty())
                System.out.println("commands: update device:item, end device:item");
        }
        // standard input closed (e.g. started in the background): keep serving
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
