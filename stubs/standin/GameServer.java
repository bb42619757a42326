// Stand-in for the game server (TCP) and its web server (HTTP), which the robots talk to; plain, no game
// rules. It prints every request, replies result 0 with the params set by reply(cmd, json) and pushes
// events to every TCP client. Run: java standin.GameServer TCPPORT HTTPPORT, then type on stdin
// "reply CMD {json}" or "CMD {json}".
package standin;

import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** Frames longer than this are compressed, as TaurusClient's default. */
    private static final int COMPRESSION = 100;

    private final int tcpPort;
    private final int httpPort;
    private ServerSocket server;
    private HttpServer http;
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, ITObject> replies = new ConcurrentHashMap<>();
    /** Requests not yet taken: command and params. */
    private final List<Object[]> requests = new ArrayList<>();

    /** 0 for a port picks a free one. */
    public GameServer(int tcpPort, int httpPort) {
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws IOException {
        GameServer gs = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        gs.start();
        System.out.println("game server on tcp " + gs.getTcpPort() + ", http " + gs.getHttpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+", 2);
            String json = p.length > 1 ? p[1] : "{}";
            try {
                if (p[0].equals("reply")) {
                    String[] r = json.split("\\s+", 2);
                    gs.reply(r[0], r.length > 1 ? r[1] : "{}");
                } else if (!p[0].isEmpty()) {
                    gs.push(p[0], json);
                }
            } catch (Exception e) {
                System.out.println("bad line: " + e);
            }
        }
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket(tcpPort, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", ex -> {
            ITObject req;
            try {
                req = TObject.newFromBinaryData(Utils.uncompress(ex.getRequestBody()));
            } catch (Exception e) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
            }
            ITObject res = TObject.newInstance();
            res.putInt("$r", 0);
            res.putTObject("$p", request(ex.getRequestURI().getPath().substring(1), req.getTObject("$p")));
            ByteArray body = new ByteArray(res.toBinary());
            body.compress();
            ex.sendResponseHeaders(200, body.bytes().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body.bytes());
            }
        });
        http.start();
        Thread t = new Thread(this::accept, "GameServer-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getTcpPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Sets the params of later replies to cmd. */
    public void reply(String cmd, String json) {
        replies.put(cmd, TObject.newFromJsonData(json));
    }

    /** Sends event cmd with these params to every connected client. */
    public void push(String cmd, String json) {
        ITObject pkt = TObject.newInstance();
        pkt.putString("$c", cmd);
        pkt.putTObject("$p", TObject.newFromJsonData(json));
        for (DataOutputStream out : clients) {
            send(out, pkt);
        }
        System.out.println("-> " + cmd + " " + pkt.getTObject("$p").toJson() + " to " + clients.size() + " client(s)");
    }

    /** The params of the next request with this command not taken yet, or null after timeoutMs. */
    public ITObject take(String cmd, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Iterator<Object[]> it = requests.iterator(); it.hasNext();) {
                    Object[] r = it.next();
                    if (r[0].equals(cmd)) {
                        it.remove();
                        return (ITObject) r[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    public void stop() {
        http.stop(0);
        try {
            server.close();
        } catch (IOException e) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** Prints and records a request; returns the reply params set for its command. */
    private ITObject request(String cmd, ITObject params) {
        System.out.println("<- " + cmd + " " + (params == null ? "null" : params.toJson()));
        synchronized (requests) {
            requests.add(new Object[] { cmd, params });
            requests.notifyAll();
        }
        return replies.getOrDefault(cmd, TObject.newInstance());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                System.out.println("connected " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(s), "GameServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frame: 4-byte length of what follows, flag byte (1 = zlib), binary TObject packet. */
    private void serve(Socket s) {
        DataOutputStream out = null;
        try {
            sockets.add(s);
            out = new DataOutputStream(s.getOutputStream());
            clients.add(out);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt() - 1];
                boolean zip = in.readByte() == 1;
                in.readFully(body);
                ITObject pkt = TObject.newFromBinaryData(zip ? Utils.uncompress(new ByteArrayInputStream(body)) : body);
                ITObject res = TObject.newInstance();
                res.putString("$c", pkt.getString("$c"));
                res.putInt("$g", pkt.getInt("$g"));
                res.putInt("$r", 0);
                res.putTObject("$p", request(pkt.getString("$c"), pkt.getTObject("$p")));
                send(out, res);
            }
        } catch (IOException e) {
            System.out.println("closed " + s.getRemoteSocketAddress());
        } finally {
            clients.remove(out);
            sockets.remove(s);
        }
    }

    private void send(DataOutputStream out, ITObject pkt) {
        ByteArray body = new ByteArray(pkt.toBinary());
        boolean zip = body.bytes().length > COMPRESSION;
        if (zip) {
            body.compress();
        }
        synchronized (out) {
            try {
                out.writeInt(body.bytes().length + 1);
                out.writeByte(zip ? 1 : 0);
                out.write(body.bytes());
                out.flush();
            } catch (IOException e) {
                System.out.println("send failed: " + e);
            }
        }
    }
}
