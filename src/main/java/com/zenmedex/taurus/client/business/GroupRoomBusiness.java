package com.zenmedex.taurus.client.business;

import com.data.cache.GroupCache;
import com.zenmedex.service.GroupPublisherService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.web.WebException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import redis.clients.jedis.Jedis;

/**
 * Group rooms on the platform's stores: db0 hash "room:<id>" (id, gpid, status, players, times,
 * create_time), listed in db11's GroupCache.genRoomsKey(gid) with the 6-digit id as score. A room
 * holds two players.
 */
public class GroupRoomBusiness {
    private static final int ERR_ROOM_NOT_EXIST = 1003;//房间不存在
    private static final int ERR_ROOM_FULL = 1004;//房间已满
    private static final Random random = new Random();

    /**
     * Returns the key of an open room of the group and play (not fake, fewer than two players), or
     * creates one with a free id and announces it. session, platform and flag are not used.
     */
    public static String matchRoom(int groupId, int pid, String session, String platform, boolean flag) throws Exception {
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            String grooms_key = GroupCache.genRoomsKey(groupId);
            for (String room : jedis11.zrangeByScore(grooms_key, 100000, 999999)) {
                List<String> room_list = jedis0.hmget(room, "fake", "gpid", "players");
                if (room_list.get(0) == null && String.valueOf(pid).equals(room_list.get(1))
                        && room_list.get(2) != null && TArray.newFromJsonData(room_list.get(2)).size() < 2) {
                    return room;
                }
            }
            int id;
            do {
                id = 100000 + random.nextInt(900000);
            } while (jedis0.exists("room:" + id));
            String room = "room:" + id;
            Map<String, String> fields = new HashMap<>();
            fields.put("id", String.valueOf(id));
            fields.put("gpid", String.valueOf(pid));
            fields.put("status", "0");
            fields.put("players", "[]");
            fields.put("times", "0");
            fields.put("create_time", String.valueOf(System.currentTimeMillis() / 1000));
            jedis0.hmset(room, fields);
            jedis11.zadd(grooms_key, id, room);
            GroupPublisherService.addRoomEvt(groupId, String.valueOf(id));
            return room;
        } finally {
            jedis11.close();
            jedis0.close();
        }
    }

    /**
     * Seats the session's user ("{user}:<uid>") in the room unless already there, and records the
     * room in the session. Returns {room_id, gpid, players}; the last argument is not used.
     */
    public static ITObject joinRoom(int groupId, String roomKey, String session, Object param) throws Exception {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            List<String> room_list = jedis0.hmget(roomKey, "id", "gpid", "players");
            if (room_list.get(0) == null) {
                throw new WebException(ERR_ROOM_NOT_EXIST);
            }
            ITArray players = TArray.newFromJsonData(room_list.get(2));
            int uid = Integer.parseInt(session.substring(session.indexOf(':') + 1));
            boolean seated = false;
            for (int i = 0; i < players.size(); i++) {
                if (players.getInt(i) == uid) {
                    seated = true;
                }
            }
            if (!seated) {
                if (players.size() >= 2) {
                    throw new WebException(ERR_ROOM_FULL);
                }
                players.addInt(uid);
                jedis0.hset(roomKey, "players", players.toJson());
            }
            jedis0.hset(session, "roomid", room_list.get(0));
            ITObject data = TObject.newInstance();
            data.putString("room_id", room_list.get(0));
            data.putInt("gpid", Integer.parseInt(room_list.get(1)));
            data.putTArray("players", players);
            return data;
        } finally {
            jedis0.close();
        }
    }
}
