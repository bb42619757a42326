/*
 * Checks how DoTest hands robots 9501-9506 to plays. setUp empties every play and robot key that
 * could compete, registers the six robots in Redis and in the account table (9505 with a wrong
 * password), clears jiqiren.count2 and points MainServer.gameConfig at a local GameServer. play
 * writes a play's shangxian_robot field and an optional leftover_robot field in db11. The tests
 * then read the seating back from the robortInfo, room and play hashes, the leftover counters,
 * count2 and the 1002/1003 requests the server received.
 */
package com.zenmedex.hunan;

import static org.junit.Assert.*;

import com.data.cache.GroupCache;
import com.zenmedex.MainServer;
import com.zenmedex.StandIn;
import com.zenmedex.taurus.newRobot.jiqiren;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import standin.GameServer;

/** Robot ids 9500-9599, groups 95 and 96. */
public class DoTestTest {
	private GameServer server;
	private Jedis db0, db2, db11;

	@Before
	public void setUp() throws Exception {
		db0 = Redis.use("group1_db0").getJedis();
		db2 = Redis.use("group1_db2").getJedis();
		db11 = Redis.use("group1_db11").getJedis();
		// everything GroupDatas scans, and this test's own keys
		for (String k : db11.keys("g{*}:play:*")) db11.del(k);
		// Only the six {robot} hashes written below remain as candidates.
		for (String k : db2.keys("{robot}:*")) db2.del(k);
		for (int g = 95; g <= 96; g++) {
			for (String k : db2.keys("g{" + g + "}:play:*")) db2.del(k);
			// Room hashes in db0 are found through the group's rooms set, so they are deleted
			// before that set.
			for (String room : db11.zrange(GroupCache.genRoomsKey(g), 0, -1)) db0.del(room);
			db11.del(GroupCache.genRoomsKey(g));
		}
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/robot", "robot", "robot");
				Statement st = c.createStatement()) {
			st.executeUpdate("DELETE FROM account WHERE id BETWEEN 9500 AND 9599");
			for (int id = 9501; id <= 9506; id++) {
				db0.del("{user}:" + id);
				db2.del("{robortInfo}:" + id);
				db2.hset("{robot}:" + id, "id", id + "");
				st.executeUpdate("INSERT INTO account VALUES(" + id + ",'r" + id + "','', '"
						+ (id == 9505 ? "WRONG" : "ROBOT_PASSWORD") + "')");
			}
		}
		// count2 is static and keeps counts from earlier tests and calls.
		jiqiren.count2.clear();
		server = StandIn.start();
		// Only gameHost and gamePort are set, the port being the one this server listens on.
		MainServer.gameConfig = new Element("robot").addContent(new Element("gameHost").setText("127.0.0.1"))
				.addContent(new Element("gamePort").setText(server.getTcpPort() + ""));
	}

	@After
	public void tearDown() {
		server.stop();
		db0.close();
		db2.close();
		db11.close();
	}

	private void play(int g, int pid, String leftover) {
		db11.hset("g{" + g + "}:play:" + pid, "shangxian_robot", "3");
		if (leftover != null) db11.hset("g{" + g + "}:play:" + pid, "leftover_robot", leftover);
	}

	/**
	 * Robots in id order go to the plays (group, then pid order) whose leftover_robot is above 0; others get
	 * none. A second call hands out only free robots, and a robot that fails to log in takes no slot.
	 */
	@Test
	public void doTestDeploysOneRobotPerPlayWithLeftover() throws Exception {
		play(96, 1, "1");
		play(95, 2, null);
		play(95, 1, "3");
		play(95, 3, "1");
		play(95, 4, "0");

		new DoTest().doTest();

		// Each row is robot id, group and pid; 95:2 has no leftover_robot and 95:4 has 0, so 9504
		// gets nothing.
		int[][] deployed = { { 9501, 95, 1 }, { 9502, 95, 3 }, { 9503, 96, 1 } };
		for (int[] d : deployed) {
			String id = d[0] + "", play = "g{" + d[1] + "}:play:" + d[2];
			Map<String, String> info = db2.hgetAll("{robortInfo}:" + id);
			assertEquals(d[1] + "", info.get("circleId"));
			assertEquals(d[2] + "", info.get("pid"));
			String room = "room:" + info.get("room_id");
			assertEquals(d[2] + "", db0.hget(room, "gpid"));
			assertEquals("[" + id + "]", db0.hget(room, "players"));
			assertEquals(Map.of(id, "1"), db2.hgetAll(play));
			String session = "{user}:" + id + "," + db0.hget("{user}:" + id, "token");
			// Each robot's 1002 is taken before its 1003, and both carry its session.
			for (String cmd : new String[] { "1002", "1003" }) {
				ITObject req = server.take(cmd, 2000);
				assertEquals(cmd, session, req.getString("session"));
			}
		}
		assertFalse(db2.exists("{robortInfo}:9504"));
		// count2 is keyed by pid: pid 1 got robots in groups 95 and 96, and pid 3 got one.
		assertEquals(Map.of(1, 2, 3, 1), jiqiren.count2);
		// Each seated robot lowers its play's leftover_robot by one: 3 becomes 2, and both 1s
		// become 0.
		assertEquals("2", db11.hget("g{95}:play:1", "leftover_robot"));
		assertEquals("0", db11.hget("g{95}:play:3", "leftover_robot"));
		assertEquals("0", db11.hget("g{96}:play:1", "leftover_robot"));
		assertNull(db11.hget("g{95}:play:2", "leftover_robot"));
		assertTrue(db2.hgetAll("g{95}:play:2").isEmpty());
		assertEquals("0", db11.hget("g{95}:play:4", "leftover_robot"));
		assertTrue(db2.hgetAll("g{95}:play:4").isEmpty());

		new DoTest().doTest();   // 9501-9503 are seated: 9504 is the first free robot
		// 95:1 is the only play still above 0, with 2 left, so it drops to 1 and count2 for pid 1
		// goes from 2 to 3.
		assertEquals("1", db2.hget("{robortInfo}:9504", "pid"));
		assertEquals("1", db11.hget("g{95}:play:1", "leftover_robot"));
		assertEquals(Map.of(1, 3, 3, 1), jiqiren.count2);

		// The failed login surfaces as a RuntimeException from doTest; leftover_robot and count2
		// keep the values from the second call.
		assertThrows(RuntimeException.class, () -> new DoTest().doTest());   // 9505's password is wrong
		assertFalse(db2.exists("{robortInfo}:9505"));
		assertEquals("1", db11.hget("g{95}:play:1", "leftover_robot"));
		assertEquals(Map.of(1, 3, 3, 1), jiqiren.count2);
		assertNull(db2.hget("g{95}:play:1", "9505"));
	}

	/** A failing login is printed and the rest still log in. */
	@Test
	public void allLoginGoesOnPastAFailingRobot() throws Exception {
		new DoTest().allLogin();
		for (int id = 9501; id <= 9506; id++) {
			// The message is the id; every robot but 9505 must have a token.
			assertEquals(id + "", id != 9505, db0.hget("{user}:" + id, "token") != null);
		}
	}
}
