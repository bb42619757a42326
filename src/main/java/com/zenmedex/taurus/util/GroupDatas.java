/*
 * Builds the dispatch list from two Redis databases with KEYS scans: each group with its play ids,
 * and the robots free to send.
 */
package com.zenmedex.taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;

/**
 * 圈子玩法和机器人列表: groupid 每个圈子一个对象 {圈子ID: [玩法ID]}, 来自 db11 的 g{G}:play:P;
 * robotIds 来自 db2 的 {robot}:ID, 只列空闲的 (没有 {robortInfo}:ID, 或其 pid 为 "0").
 * 都按ID排序, 机器人按这个顺序派出.
 */
public class GroupDatas {
	public static TObject getData() {
		TObject data = TObject.newInstance();
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis2 = Redis.use("group1_db2").getJedis();
		try {
			// TreeMap and TreeSet sort by id and merge repeated ids into one entry.
			Map<Integer, TreeSet<Integer>> groups = new TreeMap<Integer, TreeSet<Integer>>();
			for (String key : jedis11.keys("g{*}:play:*")) {
				// "g{12}:play:3" yields group 12 from between "g{" and "}", and play 3 from after
				// the last colon.
				int groupId = Integer.parseInt(key.substring(2, key.indexOf("}")));
				groups.computeIfAbsent(groupId, g -> new TreeSet<Integer>()).add(Integer.parseInt(key.substring(key.lastIndexOf(":") + 1)));
			}
			ITArray groupid = TArray.newInstance();
			for (Map.Entry<Integer, TreeSet<Integer>> entry : groups.entrySet()) {
				ITArray pids = TArray.newInstance();
				for (int pid : entry.getValue()) {
					pids.addInt(pid);
				}
				TObject group = TObject.newInstance();
				// Each group becomes its own object keyed by the group id as a string.
				group.putTArray(entry.getKey() + "", pids);
				groupid.addTObject(group);
			}
			TreeSet<Integer> ids = new TreeSet<Integer>();
			for (String key : jedis2.keys("{robot}:*")) {
				// "{robot}:1005" yields id 1005, the text after the first colon.
				String id = key.substring(key.indexOf(":") + 1);
				String pid = jedis2.hget("{robortInfo}:" + id, "pid");
				// JiQiRens writes pid on dispatch, so only robots never dispatched or set back to
				// "0" are listed.
				if (pid == null || pid.equals("0")) {
					ids.add(Integer.parseInt(id));
				}
			}
			ITArray robotIds = TArray.newInstance();
			for (int id : ids) {
				robotIds.addInt(id);
			}
			data.putTArray("groupid", groupid);
			data.putTArray("robotIds", robotIds);
		} finally {
			jedis11.close();
			jedis2.close();
		}
		return data;
	}
}
