/*
 * Sends one robot into a group's play through a RobotUser and books it in two Redis databases and
 * in jiqiren.count2; the Redis connections are closed in finally whether or not the steps succeed.
 */
package com.zenmedex.hunan;

import com.zenmedex.MainServer;
import com.zenmedex.taurus.newRobot.jiqiren;
import com.zenmedex.taurus.robot.RobotUser;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

/**
 * 把一个机器人派到圈子的玩法: 先登录, 登录成功后占一个 leftover_robot, 记入 jiqiren.count2 和
 * {robortInfo}, 然后连接游戏服务器, 进入或创建房间并准备.
 */
public class JiQiRens {
	public void tcp_test(int playerId, int pid, int groupId) throws Exception {
		// For groupId 7 and pid 3, this gives "g{7}:play:3"; GroupDatas parses these keys back.
		String playKey = "g{" + groupId + "}:play:" + pid;
		String infoKey = "{robortInfo}:" + playerId;
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis2 = Redis.use("group1_db2").getJedis();
		try {
			RobotUser robotUser = new RobotUser();
			robotUser.setRobotid(playerId);
			robotUser.setPassword(DoTest.password);
			robotUser.setGameHost(MainServer.gameConfig.getChildTextTrim("gameHost"));
			robotUser.setGamePort(MainServer.gameConfig.getChildTextTrim("gamePort"));
			robotUser.setRobotGroupid(groupId);
			robotUser.setRobotPid(pid);
			robotUser.setHuNanChangSha();
			robotUser.login();
			// Reached only after login returns without an exception; a failed login records
			// nothing in Redis or count2.
			jedis11.hincrBy(playKey, "leftover_robot", -1);
			jiqiren.count2.merge(pid, 1, Integer::sum);
			// Setting pid here drops this robot from GroupDatas' list of robots free to send.
			jedis2.hset(infoKey, "circleId", groupId + "");
			jedis2.hset(infoKey, "pid", pid + "");
			jedis2.hset(playKey, playerId + "", "1");
			robotUser.connectGame();
			if (robotUser.getStatus() == 0) {
				robotUser.joinRoom();
			}
			// Creation runs only when the status is still 0 after the join attempt.
			if (robotUser.getStatus() == 0) {
				robotUser.createRoom();
			}
			// Stored after the join or create, so it holds whichever room the robot ended up in.
			jedis2.hset(infoKey, "room_id", robotUser.getCurrentRoomId() + "");
		} finally {
			jedis11.close();
			jedis2.close();
		}
	}
}
