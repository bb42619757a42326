// Stand-in for the platform data layer's group cache (com.data.cache), which no registry serves: members are
// db10 hashes (GroupMemberCache.genKey), kept in memory until clearData(); rooms and plays are db11 zsets.
package com.data.cache;

import com.data.bean.GroupMemberBean;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupCache {
    private static final Map<String, GroupMemberBean> CACHE = new ConcurrentHashMap<>();

    /** The member's lev, partnerLev and parentId, or null when the group has no such member. */
    public static GroupMemberBean getMember(int groupId, int uid) {
        String key = GroupMemberCache.genKey(groupId, uid);
        GroupMemberBean bean = CACHE.get(key);
        if (bean != null) {
            return bean;
        }
        Map<String, String> map = Redis.use("group1_db10").hgetAll(key);
        if (map.isEmpty()) {
            return null;
        }
        bean = new GroupMemberBean();
        bean.lev = Integer.parseInt(map.getOrDefault("lev", "0"));
        bean.partnerLev = Integer.parseInt(map.getOrDefault("partnerLev", "0"));
        bean.parentId = Integer.parseInt(map.getOrDefault("parentId", "0"));
        CACHE.put(key, bean);
        return bean;
    }

    public static void clearData() {
        CACHE.clear();
    }

    /** db11 zset of the group's rooms: member room:<id>, score the room id. */
    public static String genRoomsKey(int groupId) {
        return "g{" + groupId + "}:rooms";
    }

    /** db11 zset of the group's plays: member the pid. */
    public static String genPidsKey(int groupId) {
        return "g{" + groupId + "}:pids";
    }
}
