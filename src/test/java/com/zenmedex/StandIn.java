package com.zenmedex;

import com.zenmedex.taurus.client.NetManager;
import com.zenmedex.taurus.client.TaurusClient;

import standin.GameServer;

/** Test helper: the standin.GameServer on free ports, polled as MainServer's event thread does. */
public class StandIn {
    static Thread poll;
    /** False while a test lets only MainServer's own event thread poll. */
    static volatile boolean polling = true;

    /** Starts a stand-in, and once per JVM a daemon thread calling NetManager.processEvents every 20 ms. */
    public static synchronized GameServer start() throws Exception {
        if (poll == null) {
            poll = new Thread(() -> {
                while (true) {
                    if (polling) NetManager.processEvents();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            poll.setDaemon(true);
            poll.start();
        }
        GameServer gs = new GameServer(0, 0);
        gs.start();
        return gs;
    }

    /** A TCP client of gs for game, connected. */
    public static TaurusClient connect(GameServer gs, String game) throws InterruptedException {
        TaurusClient c = new TaurusClient("127.0.0.1:" + gs.getTcpPort(), game, TaurusClient.ConnectionProtocol.Tcp);
        c.connect();
        return connected(c);
    }

    /** Waits up to 5 s for c to connect. */
    public static TaurusClient connected(TaurusClient c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.isConnected(); i++) {
            Thread.sleep(50);
        }
        return c;
    }
}
