/*
 * Checks GroupLogService's report queries for group 9600 against one fixed data set. seed runs
 * once per class: it deletes the group's keys in Redis DBs 5, 9, 10 and 11, marks gods in db1 and
 * rewrites the group's account, member, log, room and hp rows in the database. It then writes
 * record hashes, a pid set and dated counter keys, and clears AccountCache and GroupCache. Each
 * test calls a static service method, mostly over the range D to D+DAY, and compares chosen fields
 * through vals and col, or through code for refusals. unseed removes only the db1 god entries.
 */
package com.zenmedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;
import com.taurus.web.WebException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Group 9600: manager 96001; partner 96002 > partner 96003 > (member 96004, partner 96007); member 96005 under 96002; 96006 outside. */
public class GroupLogServiceTest {
    /**
     * D is the start of today from DateUtils.getBeginDay and DAY is one day in seconds, so every
     * seeded time is D plus or minus an offset in seconds.
     */
    static final int G = 9600, DAY = 86400, D = DateUtils.getBeginDay();

    /**
     * Opens a new connection on each call; every caller closes it with try-with-resources.
     */
    static Jedis r(int db) {
        return Redis.use("group1_db" + db).getJedis();
    }

    /**
     * kv alternates key and value, both turned into strings with String.valueOf; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    static void set(int db, Object... kv) {
        try (Jedis j = r(db)) {
            for (int i = 0; i < kv.length; i += 2) {
                j.set(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
            }
        }
    }

    @BeforeClass
    public static void seed() throws Exception {
        // db1 is left out here; only the two god entries below are added there, and unseed removes
        // them.
        for (int db : new int[] {5, 9, 10, 11}) {
            try (Jedis j = r(db)) {
                for (String p : new String[] {"g9600:*", "g{9600}:*", "gm_9600_*"}) {
                    for (String k : j.keys(p)) {
                        j.del(k);
                    }
                }
            }
        }
        try (Jedis j = r(1)) {
            // 96005 is also in gods_special, so only 96006 counts for getXingYunHaoMember.
            j.sadd("gods", "96005", "96006");
            j.hset("gods_special", "96005", "1");
        }
        // The deletes come first in the list, so the inserts after them never meet leftover rows
        // of this group.
        List<String> q = new ArrayList<>(List.of("DELETE FROM account WHERE id BETWEEN 96000 AND 96999",
                "DELETE FROM group_member WHERE groupId=9600", "DELETE FROM group_member_log WHERE groupId=9600",
                "DELETE FROM room_rec_log WHERE gid=9600", "DELETE FROM group_hp_log WHERE gid=9600"));
        // Each row is uid, lev, partnerLev, parentId and hp; parentId builds the tree in the class
        // comment, and only 96001 has lev 1.
        int[][] members = {{96001, 1, 0, 0, 0}, {96002, 3, 1, 0, 100}, {96003, 3, 2, 96002, -40}, {96004, 3, 0, 96003, 30},
                {96005, 3, 0, 96002, 0}, {96006, 3, 0, 0, 0}, {96007, 3, 3, 96003, 0}};
        try (Jedis j = r(10)) {
            for (int[] m : members) {
                q.add("INSERT INTO account(id,nick) VALUES(" + m[0] + ",'n" + m[0] + "')");
                q.add(String.format("INSERT INTO group_member(groupId,uid,lev,partnerLev,parentId,hp) VALUES(9600,%s,%s,%s,%s,%s)",
                        m[0], m[1], m[2], m[3], m[4]));
                // The gm_9600_ hash in db10 mirrors lev, partnerLev and parentId of the same
                // member.
                String k = "gm_9600_" + m[0];
                j.hset(k, "lev", "" + m[1]);
                j.hset(k, "partnerLev", "" + m[2]);
                j.hset(k, "parentId", "" + m[3]);
            }
            j.set("g{9600}:m96002:reward_hp", "10");
            j.set("g{9600}:m96003:reward_hp", "5");
        }
        // 96006 is in gods and 96005's row is dated the day before D, which is why neither appears
        // in the member rank.
        q.add(String.format("INSERT INTO group_member_log VALUES(9600,96002,1,%s,1,2,30),(9600,96002,1,%s,0,1,-5),"
                + "(9600,96004,2,%s,2,4,50),(9600,96006,1,%s,1,9,999),(9600,96005,1,%s,1,1,100)", D + 10, D + 20, D + 30, D + 40, D - DAY));
        // 96004's rooms point at parent 96003 while 96006's have parent 0; room 654321 appears for
        // both.
        q.add(String.format("INSERT INTO room_rec_log(gid,uid,parentId,roomid,rec_key,time) VALUES"
                + "(9600,96004,96003,'123456','g9600:rec:1',%s),(9600,96004,96003,'654321','g9600:rec:2',%s),"
                + "(9600,96006,0,'654321','g9600:rec:2',%s),(9600,96006,0,'111111','g9600:rec:3',%s),"
                + "(9600,96006,0,'654321','g9600:rec:9',%s)", D + 100, D + 200, D + 200, D + 300, D + 200));   // rec:9 has no record
        // The fields filled per row are uid, mgr_id, reason, hp, pid, roomid, round and time, with
        // cur_hp 0 and info empty.
        String hp = "(9600,%s,%s,%s,%s,0,%s,'%s',%s,'',%s)";
        q.add("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,round,info,time) VALUES"
                + String.join(",", String.format(hp, 96004, 96001, 8, 100, 0, "", 0, D + 10),
                String.format(hp, 96004, 96001, 9, -30, 0, "", 0, D + 20),
                String.format(hp, 96004, 0, 7, -2, 1, "123456", 1, D + 100),
                String.format(hp, 96004, 0, 6, 40, 1, "123456", 1, D + 100),
                String.format(hp, 96002, 0, 12, 5, 1, "123456", 2, D + 100),
                String.format(hp, 96002, 0, 21, 0, 1, "123456", 1, D + 100),
                String.format(hp, 96004, 0, 14, 15, 0, "", 0, D + 300),
                String.format(hp, 96004, 0, 16, 20, 0, "", 0, D + 400),
                String.format(hp, 96003, 96002, 10, 50, 0, "", 0, D + 500)));
        // Statements run in list order over one connection.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/robot", "robot", "robot");
             Statement st = c.createStatement()) {
            for (String s : q) {
                st.execute(s);
            }
        }
        try (Jedis j = r(5)) {
            for (int i = 1; i <= 3; i++) {
                // Only rec:1 to rec:3 get hashes, so rec:9 stays without a record.
                j.hset("g9600:rec:" + i, "create_time", "" + i);
            }
        }
        try (Jedis j = r(11)) {
            // pids 1 and 2 both exist, so the per-pid reports return a zero row for pid 2.
            j.zadd("g{9600}:pids", 10, "1");
            j.zadd("g{9600}:pids", 10, "2");
        }
        // d and m suffix the counter keys with the start of today and of this month; a few keys
        // carry other days so the date windows can be checked.
        String d = ":d" + D, m = ":m" + DateUtils.getBeginMonth();
        set(9, "g9600:m96004:consume_hp" + d, 7, "g{9600}:m96004:valid_round_self" + d, 3,
                "g{9600}:m96002:valid_round:p1" + d, 4, "g9600:hp_cost:m96002:p1" + d, 5, "g{9600}:m96002:p1:reward_log" + d, 6,
                "g{9600}:m96004:reward_log_to:par96003" + d, 2, "g{9600}:m96006:total_win_self" + d, 9,
                "g{9600}:m96005:total_win_self" + d, 100, "g{9600}:m96003:valid_round" + d, 8,
                "g{9600}:m96002:reward_log" + d, 20, "g{9600}:m96003:reward_log" + d, 10, "g{9600}:m96007:reward_log" + d, 1,
                "g{9600}:m96002:d_reward" + d, 12, "g{9600}:m96002:d_valid_round" + d, 5,
                "g{9600}:m96003:reward_log_to:par96002" + d, 4,
                "g9600:hp_mgr:upper:d" + (D - 9 * DAY), 1, "g9600:hp_mgr:upper" + d, 2, "g9600:hp_mgr:sub" + d, 3,
                "g9600:hp_mgr:sub:d" + (D - 10 * DAY), 100, "g9600:hp_cost" + d, 4, "g9600:hp_cost:d" + DateUtils.getBeginLastday(), 5,
                "g9600:hp_mgr:upper:u96001" + d, 6, "g9600:hp_mgr:upper:u96001:d" + (D - DAY), 1,
                "g9600:hp_reward" + d, 1, "g9600:round" + d, 11, "g9600:valid_room" + d, 10,
                "g9600:valid_room:p1" + d, 2, "g9600:round:p1" + d, 3, "g9600:hp_cost:p1" + d, 4, "g9600:hp_reward:p1" + d, 1,
                "g9600:no_valid_room:p1" + d, 1, "g9600:diamo_cost:p1" + d, 6,
                "g{9600}:m96004:all_count:p1" + d, 5, "g{9600}:m96004:valid_round2:p1" + d, 3,
                "g9600:m96004:consume_hp:d" + (D + DAY), 5, "g{9600}:m96002:valid_round:p1" + m, 40,
                "g9600:hp_cost:m96002:p1" + m, 50, "g{9600}:m96002:p1:reward_log" + m, 60);
        // Both caches are cleared so accounts and groups are read again from the rows above.
        AccountCache.clearData();
        GroupCache.clearData();
    }

    @AfterClass
    public static void unseed() {
        try (Jedis j = r(1)) {
            j.srem("gods", "96005", "96006");
            j.hdel("gods_special", "96005");
        }
    }

    /** The values at the keys, space-separated. */
    static String vals(ITObject o, String... keys) {
        // A missing key is appended as null.
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(sb.length() > 0 ? " " : "").append(o.get(k));
        }
        return sb.toString();
    }

    /** The value at key of every row. */
    static List<String> col(ITArray arr, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            list.add(String.valueOf(arr.getTObject(i).get(key)));
        }
        return list;
    }

    /**
     * Returns 0 when the call completes and the WebException code otherwise; any other exception
     * propagates.
     */
    static int code(Callable<?> call) throws Exception {
        try {
            call.call();
            return 0;
        } catch (WebException e) {
            return e.getCode();
        }
    }

    @Test
    public void memberRankAndPersonRecords() throws Exception {
        ITObject o = GroupLogService.getMemberRank(G, 96001, 0, 1, 0, 10, D, D + DAY);
        ITArray ranks = o.getTArray("ranks");
        assertEquals("[96004, 96002]", col(ranks, "uid").toString());   // god 96006 and yesterday's row left out
        // 96002's two rows today end in 30 and -5, giving 25.0.
        assertEquals("25.0 n96002", vals(ranks.getTObject(1), "score", "nick"));
        // Three uids have rows today: 96002, 96004 and 96006.
        assertEquals(3, (int) o.getInt("allActiveNum"));

        o = GroupLogService.getPersonRecords("Android", G, 0, 0, 0, 0, 10, 96004, 96004);
        // total counts 96004's two room rows; consume and valid_round are today's consume_hp 7 and
        // valid_round_self 3.
        assertEquals("2 7 3", vals(o, "total", "consume", "valid_round"));
        assertEquals("[g9600:rec:2, g9600:rec:1]", col(o.getTArray("records"), "military_id").toString());
        o = GroupLogService.getPersonRecords("Android", G, 3, D, D + DAY, 0, 10, 96004, 96004);   // end day left out
        // The consume_hp key dated D+DAY holds 5 and is not added.
        assertEquals("7 3", vals(o, "consume", "valid_round"));
    }

    @Test
    public void partnerAndMemberStats() throws Exception {
        ITArray a = GroupLogService.getPartnerStatPlay(G, 96002, 0, 0, 10, 0, D, D + DAY).getTArray("members");
        // pid 1 reads today's valid_round:p1, hp_cost:m96002:p1 and p1:reward_log keys, which hold
        // 4, 5 and 6.
        assertEquals("1 4 5 6", vals(a.getTObject(0), "pid", "round", "pump", "award"));
        assertEquals("2 0 0 0", vals(a.getTObject(1), "pid", "round", "pump", "award"));
        a = GroupLogService.getPartnerStatPlay(G, 96002, 0, 0, 10, 1, D, D + DAY).getTArray("members");   // this month's totals
        assertEquals("1 40 50 60", vals(a.getTObject(0), "pid", "round", "pump", "award"));

        a = GroupLogService.getDirectStatMember(G, 96003, 0, 0, 10, 0, D, D + DAY).getTArray("members");
        // valid_round 3 and reward_hp 2 are 96004's valid_round_self and reward_log_to:par96003
        // keys.
        assertEquals("96004 n96004 3 2", vals(a.getTObject(1), "uid", "nick", "valid_round", "reward_hp"));

        ITObject o = GroupLogService.getXingYunHaoMember(G, 0, 10, 0, D, D + DAY);   // gods less gods_special
        assertEquals("[96006]", col(o.getTArray("members"), "uid").toString());
        // 9 is 96006's total_win_self; 96005's 100 is not added.
        assertEquals(9L, (long) o.getLong("all_total_win"));

        a = GroupLogService.getPartnerStatMember(G, 96002, 0, 0, 10, 0, D, D + DAY).getTArray("members");
        // 96002 reads d_valid_round 5, reward_log 20 and d_reward 12.
        assertEquals("96002 5 20 12", vals(a.getTObject(0), "uid", "valid_round", "reward_tongji", "reward_hp"));
        // reward_tongji 11 is 96003's reward_log 10 plus 1 from 96007 below it; reward_hp 4 is
        // reward_log_to:par96002.
        assertEquals("96003 8 11 4", vals(a.getTObject(1), "uid", "valid_round", "reward_tongji", "reward_hp"));

        a = GroupLogService.getPartnerStat(G, 96001, 0, 10, 0, D, D + DAY).getTArray("members");
        assertEquals("[96002]", col(a, "uid").toString());
        assertEquals("2 31", vals(a.getTObject(0), "total", "reward_hp"));   // reward_log of 96002, 96003, 96007

        a = GroupLogService.getMemberStat(G, 96001, 0, 96002, 0, 10, 0, 0, 0).getTArray("members");
        assertEquals(5, a.size());
        assertEquals("[96004, 96002]", col(a, "uid").subList(0, 2).toString());
    }

    @Test
    public void recordsByGroupAndRoom() throws Exception {
        ITArray a = GroupLogService.getRecords("Android", G, 0, 10, 0, 96002, 0, 0, D, D + DAY).getTArray("records");
        assertEquals("[g9600:rec:2, g9600:rec:1]", col(a, "military_id").toString());
        // Filtering on 96006, whose room rows have parent 0, returns nothing for 96002.
        a = GroupLogService.getRecords("Android", G, 0, 10, 96006, 96002, 0, 0, D, D + DAY).getTArray("records");
        assertEquals(0, a.size());

        // rec:2 is listed once although both 96004 and 96006 have it, and 96006's rec:9 row is not
        // listed.
        a = GroupLogService.findRecordByRoom("Android", G, "654321", 96002);
        assertEquals("[g9600:rec:2]", col(a, "military_id").toString());
        // Room 111111 has only a row of 96006, and 12345 has no row at all, so both give null.
        assertNull(GroupLogService.findRecordByRoom("Android", G, "111111", 96002));
        assertNull(GroupLogService.findRecordByRoom("Android", G, "12345", 96001));
    }

    @Test
    public void hpLogsForManagers() throws Exception {
        ITArray a = GroupLogService.getHpLogMgr(G, 96001, 0, 10, 1, 0, null).getTArray("hp_logs");
        assertEquals(1, a.size());
        // Of the two rows 96001 managed, only the +100 one is returned for this filter value.
        assertEquals("96004 100 n96004 n96001", vals(a.getTObject(0), "uid", "hp", "t_nick", "m_nick"));
        a = GroupLogService.getHpLogMgr(G, 96002, 0, 10, 3, 0, "n96003").getTArray("hp_logs");
        // The nick filter n96003 picks 96003's row, the one 96002 managed.
        assertEquals("[50]", col(a, "hp").toString());

        // hp_upper 3 adds today's 2 to the 1 dated nine days back; hp_sub 3 leaves out the 100
        // dated ten days back.
        assertEquals("4 5 3 3", vals(GroupLogService.getHpLogMgrCount(G), "hp_cost", "last_hp_cost", "hp_upper", "hp_sub"));
        a = GroupLogService.getHpLogMgrInfo(G, 0, D - DAY, D + DAY, 1);
        assertEquals(1, a.size());
        // hp_upper 7 is 96001's 6 today plus 1 the day before, both inside D-DAY to D+DAY.
        assertEquals("7 0 n96001 1", vals(a.getTObject(0), "hp_upper", "hp_sub", "nick", "lev"));

        ITObject o = GroupLogService.getHpLogPumpInfo(G, 0, 10, D, D + DAY);
        assertEquals("[n96004]", col(o.getTArray("hp_logs"), "nick").toString());
        // count and valid_count are today's round 11 and valid_room 10.
        assertEquals("4 3 11 10", vals(o, "pump", "gains", "count", "valid_count"));

        // The two rows are 96004's reasons 7 and 6 in room 123456 at D+100.
        assertEquals(2, GroupLogService.getHpLogDetailInfo(G, 96004, "123456", D + 100).getTArray("hp_logs").size());
        a = GroupLogService.getHpLogTakeInfo(G, 96001, 96004, 0, 10, D, D + DAY).getTArray("hp_logs");
        // Only 96004's reason 14 row is returned.
        assertEquals("[15]", col(a, "hp").toString());
        a = GroupLogService.getHpLogTakeBankInfo(G, 96003, 96004, 0, 10, D, D + DAY).getTArray("hp_logs");
        // Only 96004's reason 16 row is returned.
        assertEquals("[20]", col(a, "hp").toString());
    }

    @Test
    public void rewardLogsAndCounts() throws Exception {
        ITObject o = GroupLogService.getRewardLog(G, 96002, 0, 10, D, D + DAY);
        assertEquals("[5]", col(o.getTArray("reward_logs"), "hp").toString());   // xipai row with hp 0 left out
        // total_num counts both of 96002's rows, reasons 12 and 21.
        assertEquals("2 5", vals(o, "total_num", "total_hp"));
        assertEquals("2 3 4 3", vals(GroupLogService.getRewardLogCount(G, 1, D, D + DAY), "v_round", "round", "hp_cost", "gains"));
    }

    @Test
    public void costRoundAndConsumeCounts() throws Exception {
        ITArray a = GroupLogService.getCostCount(G, 96001, D, D + DAY);
        // The pid 1 keys hold round 3, valid_room 2, no_valid_room 1 and diamo_cost 6; the result
        // reads each of them times 100.
        assertEquals("1 300 200 100 600", vals(a.getTObject(0), "pid", "round", "valid", "no_valid", "diamo_cost"));
        assertEquals("2 0 0 0 0", vals(a.getTObject(1), "pid", "round", "valid", "no_valid", "diamo_cost"));
        a = GroupLogService.getCostCount(G, 96004, D, D + DAY);
        // For member 96004, round 5 and valid 3 come from all_count:p1 and valid_round2:p1, and
        // no_valid 2 equals 5 less 3.
        assertEquals("1 5 3 2 0", vals(a.getTObject(0), "pid", "round", "valid", "no_valid", "diamo_cost"));

        a = GroupLogService.getRoundCount(G, 1);
        assertEquals(30, a.size());
        // The 30 days end at D, and the last row holds today's round:p1 count 3.
        assertEquals(D + " 3", vals(a.getTObject(29), "time", "num"));
        a = GroupLogService.getHpConsumeCount(G, 96004);
        // Three days end at D; only today's consume_hp 7 is set, and the 5 dated D+DAY is not
        // included.
        assertEquals("[0, 0, 7]", col(a, "num").toString());
        assertEquals(D - 2 * DAY, (int) a.getTObject(0).getInt("time"));
    }

    @Test
    public void hpCountInfo() throws Exception {
        // The seeded member hp values are 100, -40, 30 and four zeros, and the reward_hp keys hold
        // 10 and 5.
        assertEquals("130 40 15", vals(GroupLogService.getHpCountInfo(G), "hp_num1", "hp_num2", "hp_num3"));
    }

    @Test
    public void permissionRefusals() throws Exception {
        // 96999 is not a member of the group and gets 1002.
        assertEquals(1002, code(() -> GroupLogService.getMemberRank(G, 96999, 0, 1, 0, 10, D, D + DAY)));
        assertEquals(1002, code(() -> GroupLogService.getHpLogTakeInfo(G, 96999, 96004, 0, 10, D, D + DAY)));
        // 96005's parent is 96002, not 96003, so 96003 is refused with 1014; so is member 96004
        // asking about 96002.
        assertEquals(1014, code(() -> GroupLogService.findPartnerStat(G, 96003, 96005, 0, 10, 0, D, D + DAY)));
        assertEquals(1014, code(() -> GroupLogService.getHpLogTakeBankInfo(G, 96004, 96002, 0, 10, D, D + DAY)));
        // an ancestor two levels up is let through
        ITArray a = GroupLogService.findPartnerStat(G, 96002, 96007, 0, 10, 0, D, D + DAY).getTArray("members");
        assertEquals("[96007]", col(a, "uid").toString());
    }

    @Test
    public void scoreUpFilter() throws Exception {
        // 0x02 gives the reason 8 row alone, while 0x04 and 0x08 together give reasons 7 and 9.
        ITArray a = GroupLogService.getHpLogInfo(G, 96004, 0, 10, 0x02).getTArray("hp_logs");
        assertEquals("[8]", col(a, "reason").toString());
        assertEquals("n96001", a.getTObject(0).getString("m_nick"));
        a = GroupLogService.getHpLogInfo(G, 96004, 0, 10, 0x04 | 0x08).getTArray("hp_logs");
        assertEquals("[7, 9]", col(a, "reason").toString());
    }
}
