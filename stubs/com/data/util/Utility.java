// Stand-in for the platform data layer's helpers (com.data.util), which no registry serves: parent chains from
// the db10 member hashes, partner descendants from the group_member table, record hashes from db5.
package com.data.util;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class Utility {

    /** uid (when withSelf) and its parentIds upward, read from the db10 member hashes; null when uid is no member. */
    public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean withSelf) {
        String key = GroupMemberCache.genKey(groupId, uid);
        if (!jedis10.exists(key)) {
            return null;
        }
        String parentId = jedis10.hget(key, "parentId");
        List<Integer> list = new ArrayList<>();
        if (withSelf) {
            list.add(uid);
        }
        while (StringUtil.isNotEmpty(parentId) && !parentId.equals("0")) {
            int par = Integer.parseInt(parentId);
            list.add(par);
            parentId = jedis10.hget(GroupMemberCache.genKey(groupId, par), "parentId");
        }
        return list;
    }

    /** uid (when withSelf) and its descendants in group_member that are partners (partnerLev > 0). */
    public static List<Integer> getChildParentList(int groupId, int uid, boolean withSelf) {
        List<Integer> list = new ArrayList<>();
        if (withSelf) {
            list.add(uid);
        }
        try {
            ITArray arr = DataBase.use().executeQueryByTArray(
                    "SELECT uid FROM group_member WHERE groupId = ? AND parentId = ? AND partnerLev > 0", groupId, uid);
            for (int i = 0; i < arr.size(); i++) {
                list.addAll(getChildParentList(groupId, arr.getTObject(i).getInt("uid"), true));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** getChildParentList as a comma-separated id list. */
    public static String getChildParentSql(int groupId, int uid, boolean withSelf) {
        List<Integer> list = getChildParentList(groupId, uid, withSelf);
        StringBuilder sb = new StringBuilder();
        for (Integer id : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /** The record hash at recKey in db5 with military_id = recKey; null when absent. */
    public static ITObject getMilitaryList(Jedis jedis5, String recKey, String platform) {
        Map<String, String> map = jedis5.hgetAll(recKey);
        if (map.isEmpty()) {
            return null;
        }
        ITObject obj = TObject.newInstance();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            obj.putString(entry.getKey(), entry.getValue());
        }
        obj.putString("military_id", recKey);
        return obj;
    }
}
