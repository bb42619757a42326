/*
 * Tests room matching and joining for group 91, using room hashes in the default Redis database
 * and the group's room index, a sorted set in the manager database scored by room id. Before each
 * test, seed rebuilds four rooms: a fake one, one holding two players, one under another play, and
 * one holding a single player.
 */
package com.zenmedex.taurus.client.business;

import static org.junit.Assert.*;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.web.WebException;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class GroupRoomBusinessTest {
    static final String ROOMS = GroupCache.genRoomsKey(91);

    /**
     * Writes one room hash and indexes it with its own id as the score; fake rooms get an extra
     * fake field.
     */
    static void room(Jedis db0, Jedis db11, int id, String gpid, String players, boolean fake) {
        db0.hset("room:" + id, Map.of("id", "" + id, "gpid", gpid, "status", "0", "players", players));
        if (fake) {
            db0.hset("room:" + id, "fake", "1");
        }
        db11.zadd(ROOMS, id, "room:" + id);
    }

    @Before
    public void seed() {
        try (Jedis db0 = Redis.use().getJedis(); Jedis db11 = Redis.use("group1_db11").getJedis()) {
            // Room hashes are deleted through the index before the index itself, so rooms created
            // by earlier runs do not linger.
            for (String r : db11.zrange(ROOMS, 0, -1)) {
                db0.del(r);
            }
            db11.del(ROOMS);
            db0.del("{user}:9111", "{user}:9112", "{user}:9113");
            room(db0, db11, 910001, "1", "[]", true);
            room(db0, db11, 910002, "1", "[9110,9111]", false);
            room(db0, db11, 910003, "2", "[]", false);
            room(db0, db11, 910004, "1", "[9110]", false);
        }
    }

    @Test
    public void matchReusesOpenRoomOrCreates() throws Exception {
        // For play 1, the fake room and the room with two players are passed over, and 910004,
        // with one player, is chosen.
        assertEquals("room:910004", GroupRoomBusiness.matchRoom(91, 1, "{user}:9111", "Android", false));
        String[] got = new String[2];
        // Matching play 3 finds no room and must create one. Calling it from onSubscribe makes the
        // add_room message go out after the subscription exists, and a failure unsubscribes so
        // that subscribe returns and the later asserts fail.
        JedisPubSub sub = new JedisPubSub() {
            public void onSubscribe(String channel, int n) {
                try {
                    got[0] = GroupRoomBusiness.matchRoom(91, 3, "{user}:9111", "Android", false);
                } catch (Exception e) {
                    unsubscribe();
                }
            }
            public void onMessage(String channel, String message) {
                if (message.contains("\"gid\":91,")) {
                    got[1] = message;
                    unsubscribe();
                }
            }
        };
        try (Jedis sub11 = Redis.use("group1_db11").getJedis()) {
            // subscribe blocks this thread until a handler calls unsubscribe.
            sub11.subscribe(sub, "mgr_group");
        }
        try (Jedis db0 = Redis.use().getJedis(); Jedis db11 = Redis.use("group1_db11").getJedis()) {
            Map<String, String> room = db0.hgetAll(got[0]);
            String id = room.get("id");
            assertEquals("room:" + id, got[0]);
            assertEquals("{\"gid\":91,\"roomid\":\"" + id + "\",\"cmd\":\"add_room\"}", got[1]);
            // The new room id has six digits and is also the room's score in the index.
            assertEquals(6, id.length());
            assertEquals("3", room.get("gpid"));
            assertEquals("0", room.get("status"));
            assertEquals("[]", room.get("players"));
            assertNotNull(room.get("create_time"));
            assertEquals(Double.valueOf(id), db11.zscore(ROOMS, "room:" + id));
        }
    }

    @Test
    public void joinSeatsOnceAndRefusesFullOrMissing() throws Exception {
        ITObject r = GroupRoomBusiness.joinRoom(91, "room:910004", "{user}:9111", null);
        assertEquals("{\"room_id\":\"910004\",\"gpid\":1,\"players\":[9110,9111]}", r.toJson());
        // Joining again as the same user leaves the player list as it was.
        assertEquals("[9110,9111]", GroupRoomBusiness.joinRoom(91, "room:910004", "{user}:9111", null).getTArray("players").toJson());
        try (Jedis db0 = Redis.use().getJedis()) {
            assertEquals("[9110,9111]", db0.hget("room:910004", "players"));
            assertEquals("910004", db0.hget("{user}:9111", "roomid"));
        }
        // After the first join, 910004 holds two players like 910002, and 919999 was never seeded;
        // each join for 9112 must throw WebException.
        for (String room : new String[] {"room:910004", "room:910002", "room:919999"}) {
            try {
                GroupRoomBusiness.joinRoom(91, room, "{user}:9112", null);
                fail(room);
            } catch (WebException e) {
            }
        }
        // Refused joins must not record a room in the user's session hash.
        try (Jedis db0 = Redis.use().getJedis()) {
            assertNull(db0.hget("{user}:9112", "roomid"));
        }
    }
}
