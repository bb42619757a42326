/*
 * Drives MainServer against a local GameServer: a temporary WORKDIR holds the robot config, and
 * the database and Redis are seeded with one robot that has an account and one that has none.
 * After onStart, the robot with the account must send a 1003 carrying its session. MainServer's
 * own event thread must still answer a later 825 with a 612 after the 811 handler throws. A second
 * test checks that readVersion parses force_ver from web_config.
 */
package com.zenmedex;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Routes;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import standin.GameServer;

public class MainServerTest {

    @Test
    public void startsRobotsRegisteredForTheConfiguredPlay() throws Exception {
        GameServer gs = new GameServer(0, 0);
        gs.start();
        File dir = Files.createTempDirectory("workdir").toFile();
        new File(dir, "config").mkdir();
        // groupid and pid match the asserts made right after construction, the password matches
        // the account row inserted below, and gamePort points the robot at this server.
        Files.writeString(new File(dir, "config/robot-config.xml").toPath(), "<robot><groupid>93</groupid><pid>94</pid>"
                + "<password>pw93</password><gameHost>127.0.0.1</gameHost><gamePort>" + gs.getTcpPort() + "</gamePort></robot>");
        // Set before MainServer is constructed, since groupid and pid are already read by then.
        System.setProperty("WORKDIR", dir.getPath());
        DataBase.use().executeQueryByTArray("DELETE FROM account WHERE id IN (9300, 9301)");
        DataBase.use().executeQueryByTArray("INSERT INTO account VALUES (9301, 'r', 'p', 'pw93')");
        try (Jedis db0 = Redis.use().getJedis(); Jedis db2 = Redis.use("group1_db2").getJedis()) {
            db0.del("{user}:9300", "{user}:9301");
            db2.del("g{93}:play:94");
            db2.hset("g{93}:play:94", "9301", "0");
            db2.hset("g{93}:play:94", "9300", "0");   // no account: its login throws, and runs before 9301's
        }
        StandIn.polling = false;   // only MainServer's event thread polls here
        try {
            MainServer server = new MainServer();
            assertEquals(93, MainServer.groupid);
            assertEquals(94, MainServer.pid);
            server.configRoute(new Routes());
            server.onStart();
            // the 5-second task logs the robot in with the configured password, connects it and seats it
            ITObject ready = gs.take("1003", 20000);
            // The session is the robot's Redis user key and its stored token, joined by a comma.
            try (Jedis db0 = Redis.use().getJedis()) {
                assertEquals("{user}:9301," + db0.hget("{user}:9301", "token"), ready.getString("session"));
            }
            // an 811 without card_list throws in its handler; the event thread goes on to the 825
            gs.push("811", "{}");
            gs.push("825", "{}");
            assertNotNull(gs.take("612", 5000));
            server.onStop();
        } finally {
            // polling is static and shared with every other test in the JVM, so it is restored
            // even when an assert fails.
            StandIn.polling = true;
            gs.stop();
        }
    }

    @Test
    public void readVersionReadsForceVer() {
        try (Jedis db1 = Redis.use("group1_db1").getJedis()) {
            db1.hset("web_config", "force_ver", "7");
        }
        assertEquals(7, new MainServer().readVersion());
    }
}
