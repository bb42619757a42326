/*
 * Plays a short scripted game against a local GameServer with one robot. It checks the robot's
 * discards and hand, the listening state kept in ChangShaSuanFaTest and TinHuChi, and the Redis
 * records reset when the game ends. The server pushes events by command number, and the test takes
 * the robot's requests with a timeout. A second test checks that repeated 2009 notices without
 * robot info do not grow the Redis client count.
 */
package com.zenmedex.taurus.robot;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.zenmedex.StandIn;
import com.zenmedex.hunan.HuNanChangSha;
import com.zenmedex.taurus.newRobot.jiqiren;
import com.zenmedex.taurus.util.ChangShaSuanFaTest;
import com.zenmedex.taurus.util.TinHuChi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import standin.GameServer;

public class RobotUserGameTest {

    // 发牌出牌、摸牌、812+813 出牌、815、胡、817 结算后放回机器人（玩法的 hash 上重置 leftover_robot）
    @Test
    public void shortGameThenRelease() throws Exception {
        GameServer gs = StandIn.start();
        RobotUser u = new RobotUser();
        try (Jedis db2 = Redis.use("group1_db2").getJedis(); Jedis db11 = Redis.use("group1_db11").getJedis()) {
            // Robot info, the play hash in both databases and the in-memory count for group 92 are
            // reset, so the end-of-game release has known values to change.
            db2.del("{robortInfo}:9200", "g{92}:play:92");
            db11.del("g{92}:play:92", "9200");
            db2.hset("{robortInfo}:9200", "circleId", "92");
            db2.hset("{robortInfo}:9200", "pid", "92");
            db2.hset("{robortInfo}:9200", "room_id", "920001");
            db2.hset("g{92}:play:92", "9200", "1");
            db11.hset("g{92}:play:92", "shangxian_robot", "3");
            db11.hset("g{92}:play:92", "leftover_robot", "1");
            jiqiren.count2.put(92, 1);

            u.setRobotid(9200);
            u.setLoginsession("{user}:9200");
            u.setGameHost("127.0.0.1");
            u.setGamePort("" + gs.getTcpPort());
            u.setHuNanChangSha();
            u.isLogin = true;
            u.connectGame();
            StandIn.connected(u.client);
            // The field is private, so reflection reads it; the test reads the hand list again
            // after later pushes.
            Field f = RobotUser.class.getDeclaredField("huNanChangSha");
            f.setAccessible(true);
            HuNanChangSha cs = (HuNanChangSha) f.get(u);
            List<Integer> hand = cs.getChangShaCardInhand();

            List<Integer> deal = Arrays.asList(101, 101, 103, 103, 105, 105, 107, 107, 201, 201, 208, 209, 301, 305);
            gs.push("811", "{\"card_list\":" + deal + "}");
            // The robot answers the deal by discarding one of the dealt cards, which moves its
            // status to 2 and its play field in db2 from 1 to 2.
            int first = gs.take("611", 5000).getInt("card");
            assertTrue(deal.contains(first));
            assertEquals(2, u.getStatus());
            assertEquals("2", db2.hget("g{92}:play:92", "9200"));

            gs.push("819", "{\"player\":9201,\"card\":309}");
            // The draw pushed for player 9200 is 208, so 208 joins the robot's hand.
            gs.push("819", "{\"player\":9200,\"card\":208}");
            gs.push("812", "{\"card\":309,\"outcard_map\":[{\"playerId\":9201,\"outcards\":[309,309]}],"
                    + "\"opchicards\":[{\"playerId\":9201,\"opchicards\":[202,203,204]}],"
                    + "\"oppengcards\":[{\"playerId\":9201,\"oppengcards\":[306,306,306]}],"
                    + "\"opzicards\":[{\"playerId\":9201,\"opzicards\":[109]}]}");
            gs.push("813", "{}");
            int second = gs.take("611", 5000).getInt("card");
            // Rebuilds the deal from the hand after two discards, plus both discards, minus the
            // drawn 208, then sorts it; the deal is already sorted, so equality shows no card was
            // lost or duplicated.
            List<Integer> held = new ArrayList<>(hand);
            held.add(second);
            held.add(first);
            held.remove(Integer.valueOf(208));
            held.sort(null);
            assertEquals(deal, held);
            assertTrue(ChangShaSuanFaTest.isTin);
            assertEquals(108 - 14 - 9, TinHuChi.lastTingCount);

            gs.push("815", "{\"card\":" + first + ",\"type\":1,\"from_seat\":1}");
            gs.push("814", "{\"tip_list\":[{\"id\":7,\"type\":6,\"card\":309,\"opcard\":[309]}]}");
            // The robot answers the 814 tip with a 612 request choosing tip id 7, with qi 0.
            ITObject p = gs.take("612", 5000);
            assertEquals(0, (int) p.getInt("qi"));
            assertEquals(7, (int) p.getInt("id"));
            assertEquals(Arrays.asList(second), cs.getChuGuoCardInhand());

            gs.push("817", "{\"type\":1}");
            // The robot never logged in, so the session it sends on release ends in null where a
            // token would be.
            assertEquals("{user}:9200,null", gs.take("1003", 5000).getString("session"));
            // Release clears the hand lists, the listening flag and count, and the Redis records
            // seeded above: the play fields go to 0, leftover_robot goes to 3, and key 9200 is
            // removed.
            assertTrue(hand.isEmpty() && cs.getChuGuoCardInhand().isEmpty());
            assertFalse(ChangShaSuanFaTest.isTin);
            assertEquals(0, TinHuChi.lastTingCount);
            assertEquals("0", db2.hget("g{92}:play:92", "9200"));
            assertEquals("0", db2.hget("{robortInfo}:9200", "pid"));
            assertEquals(0, (int) jiqiren.count2.get(92));
            assertEquals("3", db11.hget("g{92}:play:92", "leftover_robot"));
            assertFalse(db11.exists("9200"));
        } finally {
            // Runs even when an assertion fails, so neither the connection nor the server outlives
            // the test.
            u.client.killConnection();
            gs.stop();
        }
    }

    // 没有机器人信息时收到 2009：三个 Redis 连接都还回连接池，服务器上的连接数不涨
    @Test
    public void staleRoomNoticeWithoutRobotInfoReturnsConnections() throws Exception {
        GameServer gs = StandIn.start();
        RobotUser u = new RobotUser();
        try (Jedis db2 = Redis.use("group1_db2").getJedis()) {
            db2.del("{robortInfo}:9210");
            u.setRobotid(9210);
            u.setGameHost("127.0.0.1");
            u.setGamePort("" + gs.getTcpPort());
            u.isLogin = true;
            u.connectGame();
            StandIn.connected(u.client);
            // Counts Redis clients before the notices; CLIENT LIST gives one line per connection.
            int before = db2.clientList().split("\n").length;
            for (int i = 0; i < 30; i++) {
                gs.push("2009", "{}");
            }
            // The 612 reply to this push shows the robot is still handling events after the 30
            // notices.
            gs.push("825", "{}");
            assertNotNull(gs.take("612", 5000));
            // Fewer than ten new clients after 30 notices means the connections were not kept open
            // per notice.
            assertTrue(db2.clientList().split("\n").length - before < 10);
        } finally {
            u.client.killConnection();
            gs.stop();
        }
    }
}
