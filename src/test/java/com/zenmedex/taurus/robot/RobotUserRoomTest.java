/*
 * Tests robot login, room creation, rejoining after a restart and room choice against one
 * GameServer shared by the whole class. Before each test, accounts 9160 and 9165 are reseeded with
 * password pw, and the group 91 rooms, both users' sessions and robot record 9164 are cleared.
 */
package com.zenmedex.taurus.robot;

import static org.junit.Assert.*;

import com.data.cache.GroupCache;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.zenmedex.StandIn;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import standin.GameServer;

public class RobotUserRoomTest {
    static final String ROOMS = GroupCache.genRoomsKey(91);
    static GameServer gs;

    @BeforeClass
    public static void start() throws Exception {
        gs = StandIn.start();
    }

    @AfterClass
    public static void stop() {
        gs.stop();
    }

    @Before
    public void seed() throws Exception {
        DataBase.use().executeQueryByTArray("DELETE FROM account WHERE id BETWEEN 9160 AND 9169");
        DataBase.use().executeQueryByTArray("INSERT INTO account VALUES (9160, 'a', 'p', 'pw'), (9165, 'b', 'p', 'pw')");
        try (Jedis db0 = Redis.use().getJedis(); Jedis db11 = Redis.use("group1_db11").getJedis();
             Jedis db2 = Redis.use("group1_db2").getJedis()) {
            for (String r : db11.zrange(ROOMS, 0, -1)) {
                db0.del(r);
            }
            db11.del(ROOMS);
            db0.del("{user}:9160", "{user}:9165");
            db2.del("{robot}:9164");
        }
    }

    /**
     * Builds a robot for group 91 and the given play, logs it in with the given password and
     * connects it to the shared server; a failure along the way reaches the caller as an
     * exception.
     */
    static RobotUser robot(int id, int pid, String password) throws Exception {
        RobotUser u = new RobotUser();
        u.setRobotid(id);
        u.setPassword(password);
        u.setGameHost("127.0.0.1");
        u.setGamePort("" + gs.getTcpPort());
        u.setRobotGroupid(91);
        u.setRobotPid(pid);
        u.login();
        u.connectGame();
        StandIn.connected(u.client);
        return u;
    }

    static void assertSentInRoom(int id, String token) {
        // Entering a room shows as a 1002 request and then a 1003 request, each carrying the
        // session as {user}:id, a comma and the token; each take waits up to one second.
        assertEquals("{user}:" + id + "," + token, gs.take("1002", 1000).getString("session"));
        assertEquals("{user}:" + id + "," + token, gs.take("1003", 1000).getString("session"));
    }

    @Test
    public void loginCreatesRoomThenRejoinsAfterRestart() throws Exception {
        try {
            // A wrong-case password must make robot throw a RuntimeException.
            robot(9160, 7, "PW");
            fail();
        } catch (RuntimeException e) {
        }
        RobotUser u = robot(9160, 7, "pw");
        assertTrue(u.isLogin);
        // With no rooms for the group, joinRoom leaves the robot at status 0; createRoom then
        // makes a room for play 7 holding only this robot and moves it to status 1.
        u.joinRoom();
        assertEquals(0, u.getStatus());
        u.createRoom();
        assertEquals(1, u.getStatus());
        String token;
        try (Jedis db0 = Redis.use().getJedis()) {
            token = db0.hget("{user}:9160", "token");
            Map<String, String> room = db0.hgetAll("room:" + u.getCurrentRoomId());
            assertEquals("7", room.get("gpid"));
            assertEquals("[9160]", room.get("players"));
        }
        assertSentInRoom(9160, token);
        // a restarted robot logs in on its session and sits down again in the room it recorded
        RobotUser again = robot(9160, 7, "pw");
        assertEquals(u.getCurrentRoomId(), again.getCurrentRoomId());
        assertEquals(1, again.getStatus());
        assertSentInRoom(9160, token);
    }

    @Test
    public void joinRoomPassesOverFakeFullOtherPlayAndRobotRooms() throws Exception {
        try (Jedis db0 = Redis.use().getJedis(); Jedis db11 = Redis.use("group1_db11").getJedis();
             Jedis db2 = Redis.use("group1_db2").getJedis()) {
            // 910010 is open with one player; 910011 is marked fake below, 910012 holds two
            // players, 910013 belongs to play 6, and 910014 holds 9164, which has a robot record
            // in db2.
            String[][] rooms = {{"910010", "5", "[9161]"}, {"910011", "5", "[]"}, {"910012", "5", "[9162,9163]"},
                    {"910013", "6", "[]"}, {"910014", "5", "[9164]"}};
            for (String[] r : rooms) {
                db0.hset("room:" + r[0], Map.of("id", r[0], "gpid", r[1], "status", "0", "players", r[2]));
                db11.zadd(ROOMS, Integer.parseInt(r[0]), "room:" + r[0]);
            }
            db0.hset("room:910011", "fake", "1");
            db2.hset("{robot}:9164", "id", "9164");
        }
        RobotUser u = robot(9165, 5, "pw");
        u.joinRoom();
        assertEquals(1, u.getStatus());
        try (Jedis db0 = Redis.use().getJedis()) {
            // Only 910010 gains the robot; the fake room and the robot's room keep their player
            // lists.
            assertEquals("[9161,9165]", db0.hget("room:910010", "players"));
            assertEquals("[]", db0.hget("room:910011", "players"));
            assertEquals("[9164]", db0.hget("room:910014", "players"));
            assertSentInRoom(9165, db0.hget("{user}:9165", "token"));
        }
    }
}
