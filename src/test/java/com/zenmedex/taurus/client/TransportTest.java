/*
 * Exercises the client transport against a local GameServer over TCP and HTTP: request and reply
 * matching, server pushes, server close, refused connections, large payloads, dropped callbacks,
 * concurrent sends and robot reconnection. Callbacks only append to the shared lists codes, events
 * and replies, and they run only when await pumps NetManager.processEvents, so every check waits
 * through await before reading a list. Each test gets a fresh server, started in start and stopped
 * in stop.
 */
package com.zenmedex.taurus.client;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.zenmedex.taurus.client.TaurusClient.ConnectionProtocol;
import com.zenmedex.taurus.robot.RobotUser;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.GameServer;

public class TransportTest {

    GameServer gs;
    /**
     * Connect event codes in arrival order: the first is the outcome of connect, and a later one
     * reports the connection ending.
     */
    List<Object> codes = new ArrayList<>();
    List<Message> events = new ArrayList<>();
    List<MessageResponse> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        gs = new GameServer(0, 0);
        gs.start();
    }

    @After
    public void stop() {
        gs.stop();
    }

    /** Polls the clients as MainServer's event thread does, until cond holds (5 s at most). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // The condition is checked before each pump, so one that already holds returns at once;
        // reaching 250 rounds fails the test instead of hanging it.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue(i < 250);
            NetManager.processEvents();
            Thread.sleep(20);
        }
    }

    TaurusClient tcp(int port) throws InterruptedException {
        TaurusClient c = new TaurusClient("127.0.0.1:" + port, "7", ConnectionProtocol.Tcp);
        // Listeners are added before connect so the first Connect code is not missed; the wait
        // ends on any code, success or failure, which refusedOnBoth relies on.
        c.addEventListener(TaurusClient.NetClientEvent.Connect, e -> codes.add(e.getParameter("code")));
        c.addEventListener(TaurusClient.NetClientEvent.OnEvent, e -> events.add((Message) e.getParameter("msg")));
        c.connect();
        await(() -> !codes.isEmpty());
        return c;
    }

    @Test
    public void tcpRequestReplyEventAndServerClose() throws Exception {
        TaurusClient c = tcp(gs.getTcpPort());
        assertEquals(SocketCode.Connect, codes.get(0));
        assertTrue(c.isConnected());
        // Primes the server's answer for 1002; 1003 gets no primed answer, and its text reply
        // comes back as an empty object.
        gs.reply("1002", "{\"seat\":2}");
        ITObject p = TObject.newInstance();
        p.putInt("card", 101);
        Message sent = c.send("1002", p, replies::add);
        c.sendText("1003", "{\"ready\":1}", replies::add);
        await(() -> replies.size() == 2);
        assertEquals(101, (int) gs.take("1002", 0).getInt("card"));
        assertEquals(1, (int) gs.take("1003", 0).getInt("ready"));
        MessageResponse r = replies.get(0);
        // The reply carries the very Message that was sent, and the server's answer is written
        // into its param, which is why seat is read from sent.
        assertSame(sent, r.messageData);
        assertEquals(0, r.returnCode);
        assertEquals(2, (int) sent.param.getInt("seat"));
        assertEquals("{}", replies.get(1).messageData.textParam);

        gs.push("2001", "{\"a\":[1,2]}");
        await(() -> events.size() == 1);
        assertEquals("2001", events.get(0).command);
        assertEquals(2, events.get(0).param.getTArray("a").size());

        // Closing the server side raises a second Connect event on the client.
        gs.stop();
        await(() -> codes.size() == 2);
        assertEquals(SocketCode.DisconnectByServer, codes.get(1));
        assertFalse(c.isConnected());
    }

    @Test
    public void httpRequestReply() throws Exception {
        TaurusClient c = new TaurusClient("http://127.0.0.1:" + gs.getHttpPort() + "/", "7", ConnectionProtocol.Web);
        gs.reply("1002", "{\"seat\":1}");
        ITObject p = TObject.newInstance();
        p.putInt("card", 102);
        c.send("1002", p, replies::add);
        await(() -> replies.size() == 1);
        assertEquals(0, replies.get(0).returnCode);
        assertEquals(1, (int) replies.get(0).messageData.param.getInt("seat"));
        assertEquals(102, (int) gs.take("1002", 0).getInt("card"));
    }

    @Test
    public void refusedOnBoth() throws Exception {
        // The server is stopped before any client connects, so both protocols fail: TCP reports
        // ExceptionOnConnect, and the web request still calls back, with return code 101.
        gs.stop();
        TaurusClient c = tcp(gs.getTcpPort());
        assertEquals(SocketCode.ExceptionOnConnect, codes.get(0));
        assertFalse(c.isConnected());
        TaurusClient w = new TaurusClient("http://127.0.0.1:" + gs.getHttpPort() + "/", "7", ConnectionProtocol.Web);
        w.send("1002", TObject.newInstance(), replies::add);
        await(() -> replies.size() == 1);
        assertEquals(101, replies.get(0).returnCode);
    }

    @Test
    public void largeCompressedPayload() throws Exception {
        TaurusClient c = tcp(gs.getTcpPort());
        // A fixed seed makes the 10 000 letters the same on every run, so a failure can be
        // repeated.
        Random rnd = new Random(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10000; i++) {
            sb.append((char) ('a' + rnd.nextInt(26)));
        }
        String big = sb.toString();
        gs.reply("611", "{\"echo\":\"" + big + "\"}");
        ITObject p = TObject.newInstance();
        p.putString("data", big);
        Message sent = c.send("611", p, replies::add);
        await(() -> replies.size() == 1);
        assertEquals(big, gs.take("611", 0).getString("data"));
        assertEquals(big, sent.param.getString("echo"));
    }

    @Test
    public void killConnectionDropsPendingCallback() throws Exception {
        TaurusClient c = tcp(gs.getTcpPort());
        c.send("1003", TObject.newInstance(), replies::add);
        assertNotNull(gs.take("1003", 3000));
        Thread.sleep(300); // the reply is queued in the engine, not yet dispatched
        // After the kill, both the client's own event processing and the global event processing
        // run, so a reply still registered would have reached replies here.
        c.killConnection();
        c.processEvent();
        NetManager.processEvents();
        assertTrue(replies.isEmpty());
        assertNull(NetManager.getNetClient(c.getId()));
    }

    /** Senders and the writer share the holder pool: every send from eight senders at once is written. */
    @Test
    public void concurrentSendsAreAllWritten() throws Exception {
        // Eight senders of 50 000 each make 400 000 sends; await allows five seconds for the
        // writer to reach that count.
        ThreadManager tm = new ThreadManager();
        tm.start();
        AtomicInteger written = new AtomicInteger();
        Thread[] senders = new Thread[8];
        for (int t = 0; t < senders.length; t++) {
            senders[t] = new Thread(() -> {
                for (int i = 0; i < 50000; i++) {
                    tm.enqueueSend(m -> written.incrementAndGet(), new Message());
                }
            });
            senders[t].start();
        }
        for (Thread t : senders) {
            t.join();
        }
        await(() -> written.get() == 400000);
        tm.stop();
    }

    /** The first robot's client is down and is replaced; the second gets a connection of its own. */
    @Test
    public void robotsReconnectAndHandleEventsOnOwnConnections() throws Exception {
        RobotUser[] robots = {new RobotUser(), new RobotUser()};
        // Port 1 gives the first robot a client that is not connected, which connectGame must
        // replace.
        robots[0].client = new TaurusClient("127.0.0.1:1", "9", ConnectionProtocol.Tcp);
        for (RobotUser u : robots) {
            u.isLogin = true;
            u.setGameHost("127.0.0.1");
            u.setGamePort("" + gs.getTcpPort());
            u.connectGame();
            await(() -> u.client.isConnected());
        }
        gs.push("825", "{}");
        for (RobotUser u : robots) {
            // A one-slot array lets the await lambda keep the taken request, since a lambda cannot
            // assign a local variable.
            ITObject[] got = new ITObject[1];
            // Each robot answers the pushed 825 with its own 612 request carrying id 1, so two
            // takes must succeed.
            await(() -> (got[0] = gs.take("612", 0)) != null);
            assertEquals(1, (int) got[0].getInt("id"));
        }
    }
}
