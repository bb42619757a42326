/*
 * Builds read-only group reports: player rankings, play records, partner and member statistics,
 * balance-change logs, reward totals and cost totals. Each result is returned as an ITObject or
 * ITArray. Most public methods follow one path: check the caller's level or ancestry through
 * GroupCache and Utility.getMemberParents, query tables such as group_member, group_member_log,
 * room_rec_log and group_hp_log through DataBase, then add nicknames from AccountCache and
 * counters from Redis. Counters in Redis db9 are stored per day under a ':d<dayStart>' suffix or
 * per month under ':m<monthStart>'; _getCountValue and _getValue read them, and getMemberData and
 * getDirectMemberData fill a row from them. Jedis connections are closed in finally blocks, and no
 * state is kept between calls apart from the constant tables.
 */
package com.zenmedex.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupLogService {
	
	/**
	 * Logger used by getHpLogInfo and getHpLogDetailInfo to record the built SQL and query errors.
	 */
	private static final Logger log = Logger.getLogger(GroupLogService.class);
	
	/**
	 * Bit flags for the choose mask of getHpLogInfo; each set bit adds fixed reason codes to the
	 * IN list: this one adds 15, CHOOSE_UPPER adds 8 and 10, CHOOSE_SUB adds 9 and 11, CHOOSE_PUMP
	 * adds 7 and CHOOSE_REWARD adds 12.
	 */
	private static final int CHOOSE_CHAGE = 0x00000001;//转账（给下级转分，给上级R豆)
	private static final int CHOOSE_UPPER = 0x00000002;//上分
	private static final int CHOOSE_SUB = 0x00000004;//下分
	private static final int CHOOSE_PUMP = 0x00000008;//抽水
	private static final int CHOOSE_REWARD = 0x00000010;//合伙人奖励
	
	/**
	 * These two bits add reasons 13 and 14 respectively in getHpLogInfo.
	 */
	private static final int CHOOSE_TRADE = 0x00000020;//下级交易
	private static final int CHOOSE_TAKE_REWARD = 0x00000040;//取累计奖励
	
	/**
	 * These add reasons 21 and 22; every flag is a distinct power of two, so flags combine with |
	 * without overlap, e.g. 0x80 | 0x100 = 0x180.
	 */
	private static final int CHOOSE_XIPAI = 0x00000080;//洗牌
	private static final int CHOOSE_ANCHOU = 0x00000100;//暗抽
	
	/**
	 * Maps getHpLogMgr's 1-based type to the reason filtered in group_hp_log: type 1 gives 8 and
	 * type 4 gives 11. Any type outside 1..4 makes the array lookup throw.
	 */
	private static final int[] MGRLOG_TYPE = {8,9,10,11};
	
	/**
	 * Ranks a group's players from group_member_log over [beginTime, endTime), summing win, round
	 * and score per uid. type 0 orders by rounds and type 1 by score, while limit and num are the
	 * LIMIT offset and row count. Throws WebException 1002 when uid is not a member of the group.
	 * The result holds the page as 'ranks' with nick and portrait added, plus 'allActiveNum' and
	 * the echoed offset.
	 */
	public final static ITObject getMemberRank(int groupId,int uid,int pid,int type,
			int limit,int num,int beginTime,int endTime) throws Exception{
		ITObject obj1=TObject.newInstance();
		
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if(mng_bean==null){
			throw new WebException(1002);
		}
		
		String strGodsList = null;
		// Members of the Redis set 'gods' in db1 are left out of both the ranking and the active
		// count.
		Set<String> godsList = Redis.use("group1_db1").smembers("gods");
		
		boolean findok = false;
		// Joins the set members into a parenthesised list, e.g. {12, 34} becomes (12,34), in the
		// set's iteration order. findok records that the NOT IN clause is needed, so an empty set
		// never produces an empty IN list.
		if(!godsList.isEmpty()){
			for (String mem : godsList) {
				if(strGodsList == null){
					strGodsList = mem;
				}else{
					strGodsList += "," + mem;
				}
			}
			strGodsList = "("+strGodsList+")";
			findok = true;
		}
		
		String sql=String.format("SELECT uid,SUM(win) AS win,SUM(round) as round,SUM(score) as score FROM group_member_log WHERE groupId = %s ", groupId);
		// A positive pid narrows the ranking to that pid; zero or less includes every pid.
		if(pid > 0){
			sql += " AND pid ="+pid;
		}
		if(findok){
			sql += " AND uid not in "+strGodsList;
		}
		
		//累计闲家
		if(type == 0){
			// Both branches share the time window and GROUP BY uid and differ only in the ORDER BY
			// column. For a type other than 0 or 1 nothing more is appended, so no time filter,
			// grouping or paging applies.
			sql+= String.format(" AND time >=%s AND time <%s GROUP BY uid ORDER BY round DESC limit %s,%s",beginTime,endTime,limit,num);
		}else if(type == 1){		//总积分榜
			sql +=String.format(" AND time >=%s AND time <%s GROUP BY uid ORDER BY score DESC limit %s,%s",beginTime,endTime,limit,num);
		}
		
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		// Adds each ranked player's nick and portrait; AccountCache.getAccount must return an
		// account for every uid in the log, since its fields are read directly.
		for(int i=0;i<arr.size();i++){
			ITObject obj=arr.getTObject(i);
			AccountBean acc=AccountCache.getAccount(obj.getInt("uid"));
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
		}
		obj1.putTArray("ranks", arr);
		
		// Counts matching log rows rather than distinct uids, with round > 0 inside the same
		// window. Unlike the ranking query it ignores pid.
		String sql2 = String.format("select count(uid) as num from group_member_log where groupId = %s and round > 0 and time >=%s AND time <%s ",groupId,beginTime,endTime);
		if(findok){
			sql2 += " and uid not in "+strGodsList;
		}
		int allActiveNum = 0;
		
		ITArray arr2=DataBase.use().executeQueryByTArray(sql2);
		// The COUNT query yields one row whose value arrives as a Long and is narrowed to int.
		if(arr2.size() > 0){
			ITObject obj=arr2.getTObject(0);
			allActiveNum = obj.getLong("num").intValue();
		}
		
		obj1.putInt("allActiveNum", allActiveNum);
		
		obj1.putInt("limit", limit);
		
		return obj1;
	}
	
	/**
	 * Returns one player's play records from room_rec_log, filtered by qid. On the first page it
	 * also returns the record count and uid's consumption and member counters. timeType 0, 1 and 2
	 * replace the given window with today, yesterday and the day before; any other value keeps the
	 * caller's beginTime and endTime.
	 */
	public final static ITObject getPersonRecords(String platform,int groupId,int timeType,int beginTime,int endTime,int limit,int num,int qid, int uid)throws Exception{//自身积分信息+战绩信息
		
		// qid_sql is appended right after the gid/time condition, so it carries its own leading
		// 'and'.
		String qid_sql="and uid="+qid;
		
		ITArray militaryList=TArray.newInstance();
		
		ITObject obj1=TObject.newInstance();
		
		if(timeType==0){// 今天
			beginTime = DateUtils.getBeginDay();
			// Example: if today starts at D, today is [D, D+86400), yesterday is [D-86400, D) and
			// the day before is [D-172800, D-86400).
			endTime = DateUtils.getBeginDay() + 86400;
		}else if(timeType==1){// 昨天
			beginTime = DateUtils.getBeginDay() - 86400;
			endTime = DateUtils.getBeginDay();
		} else if(timeType==2){// 前天
			beginTime = DateUtils.getBeginDay() - 86400*2;
			endTime = DateUtils.getBeginDay() - 86400;
		}
		int total = 0;
		int consume = 0;
		
		// Both bounds are inclusive here, so a record stamped exactly at endTime, the next day's
		// start, also matches.
		String where=String.format("gid=%s and time>=%s and time<=%s", groupId,beginTime,endTime);

		// Totals are computed only for offset 0. Later pages report total and consume as 0 and
		// carry no member counters.
		if(limit == 0){
			String count_sql=String.format("SELECT count(*) AS total FROM room_rec_log where %s %s",where,qid_sql);
			
			ITArray arr=DataBase.use().executeQueryByTArray(count_sql);
			
			if(arr.size() > 0){
				ITObject obj=arr.getTObject(0);
				total = obj.getLong("total").intValue();
			}
			
			// The db9 connection serves both the consume keys and getMemberData, and is closed in
			// finally even if parsing throws.
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				//消耗统计
				String key = String.format("g%s:m%s:consume_hp",groupId,uid);
				
				// For the three fixed days the window is one day, so a single ':d<beginTime>' key
				// is read. Otherwise every day start from beginTime below endTime is summed, so a
				// 1.5-day window reads two keys where _getCountValue would read one.
				if(timeType >= 0 && timeType <= 2){
					String hp_key = String.format("%s:d%s",key,beginTime);
					String r_str = jedis9.get(hp_key);
					int r_num = 0;
					if(StringUtil.isNotEmpty(r_str)){
						r_num = Integer.parseInt(r_str);
					}
					consume = r_num;
				}else{
					for(int timeBegin = beginTime;timeBegin < endTime;timeBegin +=86400)
					{
						String hp_key = String.format("%s:d%s",key,timeBegin);
						String r_str = jedis9.get(hp_key);
						int r_num = 0;
						if(StringUtil.isNotEmpty(r_str)){
							r_num = Integer.parseInt(r_str);
						}
						consume += r_num;
					}
				}
				
				// Always uses day mode (timeType 0) over the resolved window, with '_self' keys
				// and no reward sums, and writes uid's counters into the result object itself.
				getMemberData(jedis9, uid, obj1, groupId, 0, beginTime,endTime ,false,false);
			} finally {
				jedis9.close();
			}
		}
		
		// GROUP BY roomid keeps one rec_key per room. The qid filter applies here, while the
		// counters above belong to uid.
		String sql=String.format("select rec_key from room_rec_log where %s %s GROUP BY roomid ORDER BY time desc limit %s,%s",where,qid_sql,limit,num);
		
		ITArray list=DataBase.use().executeQueryByTArray(sql);
		
		if(list.size() > 0){
			// Records are built from db5 by Utility.getMilitaryList from each rec_key.
			Jedis jedis5 = Redis.use("group1_db5").getJedis();
			try {
				//取战绩、
				for(int i=0;i<list.size();i++){
					ITObject tem = list.getTObject(i);
					String rec_key = tem.getString("rec_key");
					
					// Records for which getMilitaryList returns null are skipped, so a page may
					// hold fewer than num entries.
					ITObject obj = Utility.getMilitaryList(jedis5,rec_key,platform);
					if(obj != null){
						militaryList.addTObject(obj);
					}
				}
			} finally {
				jedis5.close();
			}
		}
		obj1.putTArray("records", militaryList);
		
		obj1.putInt("limit", limit);
		obj1.putInt("total", total);
		obj1.putInt("consume", consume);
		return obj1;
	}
	
	/**
	 * For each pid in the group's pids sorted set (db11 members scored 10 to 11), reports uid's
	 * round, pump and award counters. They are summed over days for timeType 0, read from the
	 * current month's key for 1 and from last month's for 2. For any other timeType each entry
	 * holds only its pid.
	 */
	public final static ITObject getPartnerStatPlay(int groupId,int uid,int parent_id,
			int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级积分信息
		ITObject obj = TObject.newInstance();
		
		String gp_key= GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10.0, 11.0);
		
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray arr = TArray.newInstance();
		try{
			//取对应游戏信息
			for(String pid : pids){
				ITObject objp = TObject.newInstance();
				objp.putInt("pid", Integer.parseInt(pid));
				
				//按日查询
				if(timeType == 0){
					// The braces are part of the key text, so 'g{5}:...' and 'g5:...' are
					// different keys, and each counter must be read with the exact pattern it was
					// stored under. The pump key below uses the form without braces.
					String key = String.format("g{%s}:m%s:valid_round:p%s", groupId,uid,pid);
					int round = _getCountValue(jedis9, key, beginTime, endTime);
					objp.putInt("round", round);
					
					key = String.format("g%s:hp_cost:m%s:p%s", groupId,uid,pid);
					int pump = _getCountValue(jedis9, key, beginTime, endTime);
					objp.putInt("pump", pump);
					
					key = String.format("g{%s}:m%s:p%s:reward_log", groupId,uid,pid);
					int award = _getCountValue(jedis9, key, beginTime, endTime);
					objp.putInt("award", award);
				}else if(timeType ==1){
					// Month keys end in ':m' plus the month-start value from DateUtils, e.g.
					// 'g{5}:m42:valid_round:p3:m<monthStart>', and are read as one value rather
					// than summed.
					String curMonth=":m"+DateUtils.getBeginMonth();
					
					String key = String.format("g{%s}:m%s:valid_round:p%s%s", groupId,uid,pid,curMonth);
					int round = _getValue(jedis9, key);
					
					objp.putInt("round", round);
					key = String.format("g%s:hp_cost:m%s:p%s%s", groupId,uid,pid,curMonth);
					int pump = _getValue(jedis9, key);
					objp.putInt("pump", pump);
					
					key = String.format("g{%s}:m%s:p%s:reward_log%s", groupId,uid,pid,curMonth);
					int award = _getValue(jedis9, key);
					objp.putInt("award", award);
				}else if(timeType ==2){
					String curMonth=":m"+DateUtils.getBeginLastMonth();
					
					String key = String.format("g{%s}:m%s:valid_round:p%s%s", groupId,uid,pid,curMonth);
					int round = _getValue(jedis9, key);
					
					objp.putInt("round", round);
					key = String.format("g%s:hp_cost:m%s:p%s%s", groupId,uid,pid,curMonth);
					int pump = _getValue(jedis9, key);
					objp.putInt("pump", pump);
					
					key = String.format("g{%s}:m%s:p%s:reward_log%s", groupId,uid,pid,curMonth);
					int award = _getValue(jedis9, key);
					objp.putInt("award", award);
				}
				arr.addTObject(objp);
			}
			
		}finally {
			jedis9.close();
		}
		obj.putTArray("members", arr);
		obj.putInt("limit", limit);
		return obj;
	}
	
	/**
	 * Lists uid itself plus uid's direct children with partnerLev 0, one page at a time. Each row
	 * gets its own counters from '_self' keys, 'reward_tongji' from the member's own reward_log
	 * and 'reward_hp' from its reward_log_to entries toward uid.
	 */
	public final static ITObject getDirectStatMember(int groupId,int uid,int rootUid,
			int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级信息
		
		ITObject obj = TObject.newInstance();
		
		String limitSql = String.format("limit %s,%s", limit,num);
		
		// GROUP BY uid keeps one row per member, and paging is applied in SQL before any Redis
		// reads.
		String sql = String.format("SELECT uid, partnerLev FROM group_member WHERE groupId = %s and ((parentId=%s and partnerLev = 0) or uid = %s) GROUP BY uid %s", 
				groupId,uid,uid,limitSql);
		
		ITArray temp = TArray.newInstance();
		
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try{
			int tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				// Rows without a uid column are skipped and never reach the result.
				if(objLine.containsKey("uid")){
					tagUid = objLine.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					
					getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,false,false);
					
					if(timeType == 0){
						// tmpKey ends with ':' so appending 'reward_log' gives e.g.
						// 'g{5}:m42:reward_log', and _getCountValue then adds ':d<day>' for each
						// day.
						String tmpKey = String.format("g{%s}:m%s:", groupId,tagUid);
						int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
						
						objLine.putInt("reward_tongji", reward_hp);			//返点统计
						
						// The par<uid> segment selects only the amounts this member's reward log
						// recorded toward uid.
						String key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
						int reward_hp1 = _getCountValue(jedis9, key, beginTime, endTime);
						objLine.putInt("reward_hp", reward_hp1);			//直属返点
					}else if(timeType == 1){
						String key = String.format("g{%s}:m%s:", groupId,tagUid);
						
						String curMonth=":m"+DateUtils.getBeginMonth();
						int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
						
						objLine.putInt("reward_tongji", reward_hp);			//返点统计
						
						curMonth=":m"+DateUtils.getBeginMonth();
						String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
						int reward_hp1 = _getValue(jedis9, key1 + curMonth);
						objLine.putInt("reward_hp", reward_hp1);			//直属返点
					}else if(timeType == 2){				
						String key = String.format("g{%s}:m%s:", groupId,tagUid);
						
						String curMonth=":m"+DateUtils.getBeginLastMonth();
						int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
						
						objLine.putInt("reward_tongji", reward_hp);			//返点统计
						
						curMonth=":m"+DateUtils.getBeginLastMonth();
						String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
						int reward_hp1 = _getValue(jedis9, key1 + curMonth);
						objLine.putInt("reward_hp", reward_hp1);			//直属返点
					}
					
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis9.close();
		}
		
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		
		return obj;
	}
	
	/**
	 * Lists, one page at a time, group members whose uid is in the 'gods' set but not a field of
	 * the 'gods_special' hash, with nick and their counters for the chosen timeType. It also
	 * returns 'all_total_win': the day-summed total_win_self over every such uid, not just those
	 * on the page.
	 */
	public final static ITObject getXingYunHaoMember(int groupId,int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//吉祥三宝
		
		ITObject obj = TObject.newInstance();
		
		String limitSql = String.format("limit %s,%s",limit,num);
		String strGodsList = null;
		Set<String> godsList = Redis.use("group1_db1").smembers("gods");
		Map<String,String> mapString = Redis.use("group1_db1").hgetAll("gods_special");
		for (Map.Entry<String, String> entry : mapString.entrySet()) {
			String strPlayerId = entry.getKey();
			// Removing each special field narrows the uids used both by the SQL and by the
			// all_total_win sum.
			godsList.remove(strPlayerId);
		}
		List<String> allList = new ArrayList<String>();
		allList.addAll(godsList);
		int allTotalWin = 0;
		for (String mem : godsList) {
			if(strGodsList == null){
				strGodsList = mem;
			}else{
				strGodsList += "," + mem;
			}
		}
		// When no uid remains, strGodsList stays null and the clause reads 'uid in (null)', which
		// matches no row, so 'members' is empty.
		String sql = String.format("SELECT uid, partnerLev FROM group_member WHERE groupId = %s and uid in (%s) GROUP BY uid %s",groupId,strGodsList,limitSql);
		
		ITArray temp = TArray.newInstance();
		
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try{
			int tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				if(objLine.containsKey("uid")){
					tagUid = objLine.getInt("uid");
					
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					
					getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,false,false);
					temp.addTObject(objLine);
				}
			}
			// Sums over every remaining uid regardless of paging or membership rows. It always
			// uses day keys, even for timeType 1 or 2, so this total depends only on beginTime and
			// endTime.
			for(String user:allList)
			{
				String key = String.format("g{%s}:m%s:", groupId,user);
				int total_win = _getCountValue(jedis9, key+"total_win_self", beginTime, endTime);
				allTotalWin += total_win;
			}
		} finally {
			jedis9.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		// Stored as a long, although it is accumulated in an int.
		obj.putLong("all_total_win", allTotalWin);
		
		return obj;
	}
	
	/**
	 * Pages through uid and uid's direct children that have partnerLev > 0. uid's own row is
	 * filled from getDirectMemberData ('d_' keys), with reward_hp taken from its d_reward key.
	 * Each child row uses getMemberData with keys that have no '_self' suffix, and its reward_hp
	 * comes from its reward_log_to entries toward uid. For timeType 0 a child's reward_tongji sums
	 * reward_log over every id Utility.getChildParentList returns; months read only the child's
	 * own key.
	 */
	public final static ITObject getPartnerStatMember(int groupId,int uid,int rootUid,
			int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级信息
		
		ITObject obj = TObject.newInstance();
		
		String limitSql = String.format("limit %s,%s", limit,num);
		
		// Unlike getDirectStatMember, the partnerLev > 0 condition also applies to uid, so uid's
		// own row appears only when uid is itself a partner.
		String sql = String.format("SELECT uid, partnerLev FROM group_member WHERE groupId = %s and (parentId=%s or uid = %s) and partnerLev > 0 GROUP BY uid %s",groupId,uid,uid,limitSql);
		
		ITArray temp = TArray.newInstance();
		
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try{
			int tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				if(objLine.containsKey("uid")){
					tagUid = objLine.getInt("uid");
					
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					
					// Children pass total=true, so their counters come from keys without the
					// '_self' suffix; the caller's row reads the separate 'd_' counters instead.
					if(tagUid != uid){
						getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,false,true);
					}else{
						getDirectMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime);
					}
					
					if(tagUid == uid){
						if(timeType == 0){
							String tmpKey = String.format("g{%s}:m%s:", groupId,tagUid);
							int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							String key = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getCountValue(jedis9, key, beginTime, endTime);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 1){
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 2){				
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}
					}else{
						if(timeType == 0){
							long reward_hp_total = 0;
							
							// Ids come from Utility.getChildParentList with true. Each id's
							// reward_log is summed over the window in a long, then narrowed to int
							// when stored.
							List<Integer> listParent = Utility.getChildParentList(groupId,tagUid, true);
							for(Integer parId:listParent)
							{
								String tmpKey = String.format("g{%s}:m%s:", groupId,parId);
								int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
								reward_hp_total +=reward_hp;
							}					
							
							objLine.putInt("reward_tongji", (int)reward_hp_total);			//返点统计
							
							String key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp = _getCountValue(jedis9, key, beginTime, endTime);
							
							objLine.putInt("reward_hp", reward_hp);			//直属返点
						}else if(timeType == 1){
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 2){				
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}
					}
					
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis9.close();
		}
		
		obj.putTArray("members", temp);
		
		obj.putInt("limit", limit);
		
		return obj;
	}
	
	/**
	 * Same as getPartnerStatMember but limited to the single member tagId. If tagId is neither uid
	 * nor a partner child of uid, the query finds no row and 'members' is empty rather than an
	 * error being raised.
	 */
	public final static ITObject findPartnerStatMember(int groupId,int uid,int rootUid,int tagId,
			int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级信息
		
		ITObject obj = TObject.newInstance();
		
		String limitSql = String.format("limit %s,%s", limit,num);
		
		// At most one row can match, so any positive offset yields an empty page.
		String sql = String.format("SELECT uid, partnerLev FROM group_member WHERE groupId = %s and (parentId=%s or uid = %s) and partnerLev > 0 and uid=%s GROUP BY uid %s",groupId,uid,uid,tagId,limitSql);
		
		ITArray temp = TArray.newInstance();
		
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try{
			int tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				if(objLine.containsKey("uid")){
					tagUid = objLine.getInt("uid");
					
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					
					if(tagUid != uid){
						getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,false,true);
					}else{
						getDirectMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime);
					}
					
					if(tagUid == uid){
						if(timeType == 0){
							String tmpKey = String.format("g{%s}:m%s:", groupId,tagUid);
							int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							String key = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getCountValue(jedis9, key, beginTime, endTime);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 1){
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 2){				
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId,tagUid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}
					}else{
						if(timeType == 0){
							long reward_hp_total = 0;
							
							List<Integer> listParent = Utility.getChildParentList(groupId,tagUid, true);
							for(Integer parId:listParent)
							{
								String tmpKey = String.format("g{%s}:m%s:", groupId,parId);
								int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
								reward_hp_total +=reward_hp;
							}					
							
							objLine.putInt("reward_tongji", (int)reward_hp_total);			//返点统计
							
							String key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp = _getCountValue(jedis9, key, beginTime, endTime);
							
							objLine.putInt("reward_hp", reward_hp);			//直属返点
						}else if(timeType == 1){
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}else if(timeType == 2){				
							String key = String.format("g{%s}:m%s:", groupId,tagUid);
							
							String curMonth=":m"+DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
							
							objLine.putInt("reward_tongji", reward_hp);			//返点统计
							
							curMonth=":m"+DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,tagUid,uid);
							int reward_hp1 = _getValue(jedis9, key1 + curMonth);
							objLine.putInt("reward_hp", reward_hp1);			//直属返点
						}
					}
					
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis9.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		return obj;
	}
	
	/**
	 * Lists partners with their direct-child count 'total' and their counters. Managers (lev below
	 * 3) see every member with partnerLev 1; others see uid and uid's children with partnerLev >
	 * 0. Each row gets nick and getMemberData with reward sums and keys without the '_self'
	 * suffix. The caller must be a group member, since gmb is read without a null check.
	 */
	public final static ITObject getPartnerStat(int groupId,int uid,int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级信息
		
		ITObject obj = TObject.newInstance();
		
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		int lev = gmb.lev;
		// Levels below 3 count as managers throughout this class; 3 and above are treated as
		// ordinary members or partners.
		boolean mgr = lev < 3;
		
		ITArray list = null;
		
		String limitSql = String.format("limit %s,%s", limit,num);
		
		//管理员
		if(mgr){
			// The correlated subquery counts, for each listed row A, the group members whose
			// parentId is A.uid.
			String sql = String.format("SELECT A.uid,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and A.partnerLev=1 %s",groupId,groupId,limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}else{
			String sql = String.format("SELECT A.uid,A.partnerLev, A.autoscore, (SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and (A.parentId=%s or A.uid=%s) AND A.partnerLev >0 %s",groupId,groupId,uid,uid,limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}
		
		int tagUid = 0;
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try{
			tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				tagUid = objLine.getInt("uid");
				
				AccountBean acc = AccountCache.getAccount(tagUid);
				objLine.putString("nick", acc.nick);
				
				getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,true,true);
				
			}
		} finally {
			jedis9.close();
			jedis10.close();
		}
		
		// The SQL rows themselves are returned, changed in place with nick and counters.
		obj.putTArray("members", list);
		
		obj.putInt("limit", limit);
		
		return obj;
	}
	
	/**
	 * Returns the partner-style statistics row for one member, tagId. Managers may look up any
	 * tagId; others must be tagId or appear in tagId's parent list from Utility.getMemberParents,
	 * or WebException 1014 is thrown. No partnerLev condition applies, so a plain member can be
	 * returned too.
	 */
	public final static ITObject findPartnerStat(int groupId,int uid,int tagId,int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//我的下级信息
		
		ITObject obj = TObject.newInstance();
		
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		int lev = gmb.lev;
		boolean mgr = lev < 3;
		
		ITArray list = null;
		
		String limitSql = String.format("limit %s,%s", limit,num);
		
		//管理员
		if(mgr){
			String sql = String.format("SELECT A.uid,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and A.uid=%s %s",groupId,groupId,tagId,limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}else{
			if(uid != tagId)
			{
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					// A null parent list is treated like one without uid: access is refused.
					if(par_list == null||!par_list.contains(uid)){
						throw new WebException(1014);
					}
				} finally {
					jedis10.close();
				}
			}
			String sql = String.format("SELECT A.uid,A.partnerLev, A.autoscore, (SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s AND A.uid=%s %s",groupId,groupId,tagId,limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}
		
		int tagUid = 0;
		
		//会员成绩
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try{
			tagUid = 0;
			for(int i=0;i<list.size();i++){
				ITObject objLine = list.getTObject(i);
				tagUid = objLine.getInt("uid");
				
				AccountBean acc = AccountCache.getAccount(tagUid);
				objLine.putString("nick", acc.nick);
				
				getMemberData(jedis9, tagUid, objLine, groupId, timeType, beginTime,endTime,true,true);
				
			}
		} finally {
			jedis9.close();
			jedis10.close();
		}
		
		obj.putTArray("members", list);
		
		obj.putInt("limit", limit);
		
		return obj;
	}
	
	/**
	 * Writes a member's counters into param: valid_round, total_round, total_win and
	 * xipai_reward_log, plus reward_hp when rewardHP is set. Keys start with 'g{groupId}:m<uid>:';
	 * when total is false the counter name gets '_self', e.g. 'g{5}:m42:valid_round_self'.
	 * timeType 0 sums per-day keys over [beginTime, endTime), 1 reads the current month's key and
	 * 2 last month's. Any other timeType writes nothing.
	 */
	public static void getMemberData(Jedis jedis9,int uid,ITObject param,int groupId,int timeType,int beginTime,int endTime,boolean rewardHP,boolean total)
	{
		String key = String.format("g{%s}:m%s:", groupId,uid);
		
		String self=total?"":"_self";
		
		if(timeType == 0){
			if(rewardHP)
			{
				long reward_hp_total = 0;
				// In day mode reward_hp sums reward_log over all ids from
				// Utility.getChildParentList for uid and is stored as a long. In the month modes
				// only uid's own monthly reward_log is read and stored as an int, so readers of
				// the field must accept both types.
				List<Integer> listParent = Utility.getChildParentList(groupId, uid, true);
				for(Integer parId:listParent)
				{
					String tmpKey = String.format("g{%s}:m%s:", groupId,parId);
					int reward_hp = _getCountValue(jedis9, tmpKey+"reward_log", beginTime, endTime);
					reward_hp_total +=reward_hp;
				}
				param.putLong("reward_hp", reward_hp_total);
			}
			int valid_round = _getCountValue(jedis9, key+"valid_round"+self, beginTime, endTime);		//总有效局
			param.putInt("valid_round", valid_round);
			int total_round = _getCountValue(jedis9, key+"round_log"+self, beginTime, endTime);			//总局数
			param.putInt("total_round", total_round);
			int total_win = _getCountValue(jedis9, key+"total_win"+self, beginTime, endTime);				//总赢取
			param.putInt("total_win",total_win);
			int xipai_reward_log = _getCountValue(jedis9, key+"xipai_reward_log"+self, beginTime, endTime);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}else if(timeType == 1){
			
			String curMonth=":m"+DateUtils.getBeginMonth();
			if(rewardHP)
			{
				int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
				param.putInt("reward_hp", reward_hp);
			}
			
			int valid_round = _getValue(jedis9, key+"valid_round"+self+curMonth);
			param.putInt("valid_round", valid_round);
			
			int total_round = _getValue(jedis9, key+"round_log"+self+curMonth);
			param.putInt("total_round", total_round);
			
			int total_win = _getValue(jedis9, key+"total_win"+self+curMonth);
			param.putInt("total_win",total_win);
			
			int xipai_reward_log = _getValue(jedis9, key+"xipai_reward_log"+self+curMonth);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}else if(timeType == 2){
			String curMonth=":m"+DateUtils.getBeginLastMonth();
			if(rewardHP)
			{
				int reward_hp = _getValue(jedis9, key+"reward_log"+curMonth);
				param.putInt("reward_hp", reward_hp);
			}
			
			int valid_round = _getValue(jedis9, key+"valid_round"+self+curMonth);
			param.putInt("valid_round", valid_round);
			int total_round = _getValue(jedis9, key+"round_log"+self+curMonth);
			param.putInt("total_round", total_round);
			
			int total_win = _getValue(jedis9, key+"total_win"+self+curMonth);
			param.putInt("total_win",total_win);
			int xipai_reward_log = _getValue(jedis9, key+"xipai_reward_log"+self+curMonth);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}
	}
	/**
	 * Fills the same four fields as getMemberData from uid's 'd_' counters (d_valid_round,
	 * d_round_log, d_total_win) and from xipai_reward_log_to. It sums days for timeType 0 and
	 * reads the current or previous month's key for 1 and 2. It never sets reward_hp; callers add
	 * reward fields themselves.
	 */
	private static void getDirectMemberData(Jedis jedis9,int uid,ITObject param,int groupId,int timeType,int beginTime,int endTime)
	{
		String key = String.format("g{%s}:m%s:", groupId,uid);
		
		if(timeType == 0){
			int valid_round = _getCountValue(jedis9, key+"d_valid_round", beginTime, endTime);		//总有效局
			param.putInt("valid_round", valid_round);
			int total_round = _getCountValue(jedis9, key+"d_round_log", beginTime, endTime);			//总局数
			param.putInt("total_round", total_round);
			int total_win = _getCountValue(jedis9, key+"d_total_win", beginTime, endTime);				//总赢取
			param.putInt("total_win",total_win);
			int xipai_reward_log = _getCountValue(jedis9, key+"xipai_reward_log_to", beginTime, endTime);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}else if(timeType == 1){
			String curMonth=":m"+DateUtils.getBeginMonth();
			int valid_round = _getValue(jedis9, key+"d_valid_round"+curMonth);
			param.putInt("valid_round", valid_round);
			int total_round = _getValue(jedis9, key+"d_round_log"+curMonth);
			param.putInt("total_round", total_round);
			int total_win = _getValue(jedis9, key+"d_total_win"+curMonth);
			param.putInt("total_win",total_win);
			int xipai_reward_log = _getValue(jedis9, key+"xipai_reward_log_to"+curMonth);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}else if(timeType == 2){
			String curMonth=":m"+DateUtils.getBeginLastMonth();
			int valid_round = _getValue(jedis9, key+"d_valid_round"+curMonth);
			param.putInt("valid_round", valid_round);
			int total_round = _getValue(jedis9, key+"d_round_log"+curMonth);
			param.putInt("total_round", total_round);
			int total_win = _getValue(jedis9, key+"d_total_win"+curMonth);
			param.putInt("total_win",total_win);
			int xipai_reward_log = _getValue(jedis9, key+"xipai_reward_log_to"+curMonth);			
			param.putInt("xipai_reward_log", xipai_reward_log);
		}
	}
	
	/**
	 * Pages group members with their win, round and score sums from group_member_log over a day
	 * window, ordered by rounds, plus hp, lev and partnerLev. A positive qid restricts the list to
	 * that one member after access checks. Otherwise a positive partnerId restricts it to members
	 * whose parentId is in that partner's child-parent list, plus the partner itself. With
	 * neither, every member is listed.
	 */
	public final static ITObject getMemberStat(int groupId,int uid,int qid,int partnerId,int limit,int num,int timeType,int beginTime,int endTime) throws Exception {//玩家统计
		ITObject obj1=TObject.newInstance();
		
		String qid_sql="";
		
		if(qid>0){
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if(mng_bean==null){
				throw new WebException(1002);
			}
			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;
			
			// An ordinary member (lev 3) who is not a partner may not query another member, and
			// gets WebException 1024.
			if(mgn_lev == 3 && mgn_partner == 0){
				throw new WebException(1024);
			}
			
			// Partners at lev 3 may see only members whose parent list, from getMemberParents with
			// false, contains them; managers skip this check.
			if(mgn_lev==3){
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, qid, false);
					if(par_list == null||!par_list.contains(uid)){
						throw new WebException(1014);
					}
				} finally {
					jedis10.close();
				}
			}
			
			qid_sql=" AND A.uid="+qid;
			
		}else if(partnerId>0){
			//获取partner的权限
			String ugm_key = GroupMemberCache.genKey(groupId, partnerId);
			// The partner's level is read from its group-member hash in db10; a missing value
			// counts as not a manager.
			String lev = Redis.use("group1_db10").hget(ugm_key, "lev");
			boolean mgr = StringUtil.isNotEmpty(lev) && Integer.parseInt(lev) < 3;
			String p = Utility.getChildParentSql(groupId, partnerId, true);
			if(mgr){
				// Appending 0 adds parentId 0 to the IN list, so members with no parent are
				// included for manager partners; e.g. '7,9' becomes '7,9,0'.
				p += ",0";
			}
			qid_sql=String.format(" AND (A.parentId in(%s) or A.uid = %s)",p,partnerId);
		}
		
		// timeType 0 ends at DateUtils.getEndDay, while 1 and 2 select yesterday and the day
		// before as in getPersonRecords; other values keep the caller's window.
		if(timeType==0){
			beginTime = DateUtils.getBeginDay();
			endTime = DateUtils.getEndDay();
		}else if(timeType==1){
			beginTime = DateUtils.getBeginDay() - 86400;
			endTime = DateUtils.getBeginDay();
		} else if(timeType==2){
			beginTime = DateUtils.getBeginDay() - 86400*2;
			endTime = DateUtils.getBeginDay() - 86400;
		}
		
		// The LEFT JOIN keeps members with no log rows in the window, and IFNULL turns their
		// missing sums into 0, so they still appear with round 0.
		String sql=String.format("SELECT IFNULL(SUM(B.win), 0) AS win,IFNULL(SUM(B.round), 0) AS round,IFNULL(SUM(B.score), 0) AS score,A.uid,A.hp,A.lev,A.partnerLev FROM group_member AS A LEFT JOIN group_member_log AS B ON A.groupId = B.groupId and A.uid = B.uid AND B.time >=%s AND B.time <%s WHERE A.groupId = %s %s GROUP BY A.uid ORDER BY round DESC limit %s,%s",
				beginTime,endTime,groupId,qid_sql,limit,num);
		
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		//有数据时 
		if(arr.size()>0){
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				for(int i=0;i<arr.size();i++){
					ITObject obj=arr.getTObject(i);
					AccountBean acc=AccountCache.getAccount(obj.getInt("uid"));
					// A missing account gets an empty nick instead of failing the whole page.
					if(acc!=null){
						obj.putString("nick", acc.nick);
					}else {
						obj.putString("nick", "");
					}
				}
			} finally {
				jedis9.close();
			}
		}
		
		obj1.putTArray("members", arr);
		
		obj1.putInt("limit", limit);
		
		return obj1;
	}
	
	/**
	 * Returns a page of play records from room_rec_log, scoped by the caller's rights. Managers
	 * (lev below 3) see everything, or one qid. Others see their own subtree plus themselves when
	 * qid is 0, and otherwise only a target whose ancestry includes them. A refused or unknown
	 * target gives an empty 'records' list rather than an exception.
	 */
	public final static ITObject getRecords(String platform,int groupId,int limit,int num,int qid,int uid,int includeMembers,int timeType,int beginTime,int endTime)throws Exception{
		
		// find starts true, so for qid 0 or a manager caller the query always runs.
		boolean find = true;
		
		//检查权限
		boolean mgr = true;
		boolean tagIsPartner = false;
		
		//查找Qid
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			int _lev = mng.lev;
			mgr = _lev < 3;
			if(qid > 0){
				GroupMemberBean tag = GroupCache.getMember(groupId, qid);
				if(tag!=null){
					int parentId = tag.parentId;
					// Non-managers cannot view a target with parentId 0. With includeMembers 0 the
					// ancestry is checked from the target's parent, with 1 from the target itself,
					// and uid must appear in the returned list.
					if(!mgr){
						if(parentId==0){
							find = false;
						}else{
							if(tag.partnerLev > 0){
								tagIsPartner = true;
							}
							List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, includeMembers==0?parentId:qid, true);
							if(par_list == null||!par_list.contains(uid)){
								find = false;
							}
						}
					}
				}else {
					find = false;
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITArray militaryList=TArray.newInstance();
		
		if(find){
			String where="";
			// Window per timeType: 0 uses the caller's beginTime and endTime, and 1 runs from the
			// month start with no upper bound. 2 covers last month up to and including the current
			// month's start. Any other value covers today plus the three days before it, e.g. from
			// D-259200 to the end of day D.
			if(timeType == 0){
				//今天
				where=String.format("gid=%s and time>=%s and time<=%s", groupId,beginTime,endTime);
			}else if(timeType == 1){
				//本月
				beginTime=DateUtils.getBeginMonth();
				where=String.format("gid=%s and time>=%s", groupId,beginTime);
			}else if(timeType == 2){
				//上月
				beginTime=DateUtils.getBeginLastMonth();
				endTime = DateUtils.getBeginMonth();
				where=String.format("gid=%s and time>=%s and time<=%s", groupId,beginTime,endTime);
			}else{
				//三天
				beginTime=DateUtils.getBeginDay() - 86400*3;
				endTime = DateUtils.getEndDay();
				where=String.format("gid=%s and time>=%s and time<=%s", groupId,beginTime,endTime);
			}
			
			//管理员权限
			if(qid == 0){
				// A non-manager without a target is limited to rows whose parentId is in the
				// caller's child-parent list or whose uid is the caller.
				if(!mgr){
					String p = Utility.getChildParentSql(groupId, uid, true);
					where += String.format(" and (parentId in(%s) or uid = %s)",p,uid);
				}
			}else{
				// With includeMembers 1 and a partner target, the target's child-parent list is
				// used in the same way as the caller's own subtree above; otherwise only the
				// target's own records are returned.
				if(includeMembers == 1){
					if(tagIsPartner){
						String p = Utility.getChildParentSql(groupId, qid, true);
						where += String.format(" and (parentId in(%s) or uid = %s)",p,qid);
					}else{
						where += " and uid="+qid;
					}
				}else{
					where += " and uid="+qid;
				}
			}
			
			// Unlike getPersonRecords there is no GROUP BY roomid here, so one room can contribute
			// several rec_keys.
			String sql=String.format("select rec_key from room_rec_log where %s ORDER BY time desc limit %s,%s",where,limit,num);
			
			ITArray list=DataBase.use().executeQueryByTArray(sql);
			
			if(list.size() > 0){
				Jedis jedis5 = Redis.use("group1_db5").getJedis();
				try {
					//取战绩、
					for(int i=0;i<list.size();i++){
						ITObject tem = list.getTObject(i);
						String rec_key = tem.getString("rec_key");
						
						ITObject obj = Utility.getMilitaryList(jedis5,rec_key,platform);
						if(obj != null){
							militaryList.addTObject(obj);
						}
					}
				} finally {
					jedis5.close();
				}
			}
		}
		
		ITObject obj1=TObject.newInstance();
		obj1.putTArray("records", militaryList);
		obj1.putInt("limit", limit);
		return obj1;
	}
	
	/**
	 * Looks up the records of one room number within today and the three previous days. It returns
	 * null when a non-empty room id is not 6 characters long, when no row matches, or when the
	 * caller may see none of the room's players. Entries with the same id and create_time are kept
	 * once.
	 */
	public final static ITArray findRecordByRoom(String platform,int groupId,String roomid,int uid)throws Exception{//按房间号取以内的log战绩
		
		//去除非法的Roomid
		if(StringUtil.isNotEmpty(roomid) && roomid.length() != 6){
			return null;
		}
		
		//检查权限
		boolean find = false;
		
		int time3last = DateUtils.getBeginDay() - 86400*3;
		
		// roomid is placed inside quotes, so it goes through _escapeSql; the numeric arguments are
		// formatted as integers.
		String sql=String.format("select rec_key,uid from room_rec_log where gid=%s and roomid='%s' and time>=%s",groupId,_escapeSql(roomid),time3last);
		
		ITArray list=DataBase.use().executeQueryByTArray(sql);
		int id=0;
		ITObject obj=null;
		if(list.size()==0){
			return null;
		}
		
		//查找Qid
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			int _lev = mng.lev;
			boolean mgr = _lev < 3;
			
			// For a non-manager the first qualifying row grants access: either the row's uid is
			// the caller, or the caller is in the parent list of that player's parent. Access
			// through one player releases every record of the room.
			if(!mgr){
				for(int i=0;i<list.size();i++){
					obj = list.getTObject(i);
					id = obj.getInt("uid");
					if(id == uid)
					{
						find = true;
						break;
					}else
					{
						GroupMemberBean tag = GroupCache.getMember(groupId, id);
						if(tag!=null){
							int par = tag.parentId;
							if(par != 0){
								List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, par, true);
								if(par_list != null && par_list.contains(uid)){
									find = true;
									break;
								}
							}
						}
					}
				}
			}else{
				find = true;
			}
		} finally {
			jedis10.close();
		}

		if(!find){
			return null;
		}
		
		ITArray militaryList=TArray.newInstance();
		
			Jedis jedis5 = Redis.use("group1_db5").getJedis();
			try {
				//取战绩、
				for(int i=0;i<list.size();i++){
					String rec_key = list.getTObject(i).getString("rec_key");
					
					ITObject data = Utility.getMilitaryList(jedis5,rec_key,platform);
					if(data == null){
						continue;
					}
					
					//去重
					boolean flag = true;
					// The duplicate check compares the new rec_key with each kept entry's
					// 'military_id', together with both create_time values. The scan is linear per
					// record, so the cost grows with the square of the row count.
					for(int j=0;j<militaryList.size();j++){
						ITObject temp = militaryList.getTObject(j);
						String temp_create_time = temp.getString("create_time");
						String create_time = data.getString("create_time");
						
						String temp_rec_key = temp.getString("military_id");
						if(temp_rec_key.equals(rec_key) && create_time.equals(temp_create_time)){
							flag = false;
							break;
						}
					}
					
					if(flag){
						militaryList.addTObject(data);
					}
				}
				// The return sits inside try, so finally still closes jedis5 after the list is
				// built.
				return militaryList;
			} finally {
				jedis5.close();
			}

	}
	
	/**
	 * Pages group_hp_log entries of reason MGRLOG_TYPE[type-1], with t_nick and m_nick for uid and
	 * mgr_id. Managers see ten days (nine before today plus today), others three. Types 3 and 4
	 * show only entries whose mgr_id is the caller. qid filters by member, and for types 1 and 2
	 * also by mgr_id; tagName filters by nickname substring. When both are given, the name results
	 * are appended after the qid results.
	 */
	public final static ITObject getHpLogMgr(int groupId,int uid,int limit,int num,int type,int qid,String tagName)throws Exception{
		
		//检查权限
		GroupMemberBean mng = GroupCache.getMember(groupId, uid);
		
		int beginDay = DateUtils.getBeginDay();
		// Example: with today starting at D, managers start at D-777600 and others at D-172800;
		// both end at DateUtils.getEndDay.
		int beginTime = beginDay - 86400*9;
		
		if(mng.lev >= 3){
			beginTime = beginDay - 86400*2;
		}
		long endTime = DateUtils.getEndDay();
		// type must be 1..4; e.g. type 3 selects reason 10 and, through type > 2, also requires
		// mgr_id = uid.
		int reason = MGRLOG_TYPE[type-1];
		String mgr_sql = "";
		String qid_sql = "";
		
		ITArray arr = null;
		
		if(type>2){
			mgr_sql="and A.mgr_id="+uid;
			
			// !isNotEmpty(tagName) means no name filter; with no qid either, only the base query
			// runs.
			if(!StringUtil.isNotEmpty(tagName) && qid<=0){
				String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
				String sql=String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
				arr=DataBase.use().executeQueryByTArray(sql);
			}else{
				
				if(qid > 0){
					qid_sql="and A.uid="+qid;
					
					String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
					String sql=String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
					arr=DataBase.use().executeQueryByTArray(sql);
				}
				
				if(StringUtil.isNotEmpty(tagName)){
					String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
					// The nickname is escaped and wrapped in % wildcards, with '%%' in the format
					// string producing a literal '%'; e.g. 'an' matches 'Dana'. The WHERE on A's
					// columns keeps only log rows that joined to a matching account.
					String sql=String.format("SELECT A.uid,A.mgr_id,A.hp,A.cur_hp,A.time FROM group_hp_log as A RIGHT JOIN account as B ON A.uid = B.id and B.nick like '%%%s%%' %s ORDER BY time desc limit %s,%s",_escapeSql(tagName),where_sql,limit,num);
					ITArray temp=DataBase.use().executeQueryByTArray(sql);
					
					if(temp.size() > 0){
						if(arr == null){
							arr = temp;
						}else{
							for(int i=0;i<temp.size();i++){
								ITObject mo = temp.getTObject(i);
								// Rows whose uid is qid are skipped because the qid query already
								// returned them. Each query is paged separately, so the merged
								// list can hold up to 2*num rows.
								if(qid <= 0 || mo.getInt("uid") != qid)
								{
									arr.addTObject(temp.getTObject(i));
								}
							}
						}
					}
				}
			}
		}else{
			if(!StringUtil.isNotEmpty(tagName) && qid<=0){
				String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
				String sql=String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
				arr=DataBase.use().executeQueryByTArray(sql);
			}else{
				if(qid > 0){
					// For types 1 and 2, qid matches entries where that member is either the
					// target or the acting manager.
					qid_sql="and (A.uid="+qid;
					qid_sql += " or A.mgr_id="+qid+")";
					
					String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
					String sql=String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
					arr=DataBase.use().executeQueryByTArray(sql);
				}
				
				if(StringUtil.isNotEmpty(tagName)){
					String where_sql=String.format("WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s",groupId,reason,beginTime,endTime,mgr_sql,qid_sql);
					// Here the name may match either the target's or the manager's account.
					String sql=String.format("SELECT A.uid,A.mgr_id,A.hp,A.cur_hp,A.time FROM group_hp_log as A RIGHT JOIN account as B ON (A.uid = B.id OR A.mgr_id = B.id) and B.nick like '%%%s%%' %s ORDER BY time desc limit %s,%s",_escapeSql(tagName),where_sql,limit,num);
					ITArray temp=DataBase.use().executeQueryByTArray(sql);
					
					if(temp.size() > 0){
						if(arr == null){
							arr = temp;
						}else{
							//去重
							for(int i=0;i<temp.size();i++){
								ITObject mo = temp.getTObject(i);
								if(qid <= 0 || mo.getInt("uid") != qid)
								{
									arr.addTObject(temp.getTObject(i));
								}
							}
						}
					}
				}
			}
		}
		 
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		
		// arr stays null only when a name was requested with no qid and nothing matched; 'hp_logs'
		// is then left out of the result.
		if(arr!=null){
			for(int i=0;i<arr.size();i++){
				ITObject obj=arr.getTObject(i);
				
				// Both uid and mgr_id must resolve to accounts, since acc.nick is read directly.
				AccountBean acc=AccountCache.getAccount(obj.getInt("uid"));
				obj.putString("t_nick", acc.nick);
				
				acc=AccountCache.getAccount(obj.getInt("mgr_id"));
				obj.putString("m_nick", acc.nick);
			}
			
			resData.putTArray("hp_logs", arr);
		}
		
		return resData;
	}
	
	/**
	 * Sums the group's 'upper' and 'sub' manager counters over the ten days ending today. It also
	 * reads hp_cost for today and for the day DateUtils.getBeginLastday returns. Values are parsed
	 * and summed as long.
	 */
	public final static ITObject getHpLogMgrCount(int groupId)throws Exception{
		
		int beginTime = DateUtils.getBeginDay() - 86400*9;
		
		long upper_count = 0;
		long sub_count = 0;
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try {
			String value = null;
			// Ten iterations starting nine days before today read day starts D-777600, D-691200,
			// and so on up to D.
			for(int i = 0;i<10;i++)
			{
				String hp_mgr_upper_key = String.format("g%s:hp_mgr:upper:d%s",groupId,beginTime);
				String hp_mgr_sub_key = String.format("g%s:hp_mgr:sub:d%s",groupId,beginTime);
				
				value = jedis9.get(hp_mgr_upper_key);
				if(StringUtil.isNotEmpty(value)){
					upper_count += Long.parseLong(value);
				}
				value = jedis9.get(hp_mgr_sub_key);
				if(StringUtil.isNotEmpty(value)){
					sub_count += Long.parseLong(value);
				}
				beginTime += 86400;
			}
			// Today's cost key takes DateUtils.getBeginDay directly, so only one day is read, not
			// a range.
			String hp_cost_key = String.format("g%s:hp_cost:d%s",groupId,DateUtils.getBeginDay());
			long hp_cost_count = 0;
			
			value = jedis9.get(hp_cost_key);
			if(StringUtil.isNotEmpty(value)){
				hp_cost_count += Long.parseLong(value);
			}
			
			hp_cost_key = String.format("g%s:hp_cost:d%s",groupId,DateUtils.getBeginLastday());
			long last_hp_cost_count = 0;
			value = jedis9.get(hp_cost_key);
			if(StringUtil.isNotEmpty(value)){
				last_hp_cost_count += Long.parseLong(value);
			}
			
			ITObject resData=TObject.newInstance();
			resData.putLong("hp_cost", hp_cost_count);
			resData.putLong("last_hp_cost", last_hp_cost_count);
			resData.putLong("hp_upper",upper_count );
			resData.putLong("hp_sub",sub_count);
			return resData;
		}finally{
			jedis9.close();
		}
	}
	
	/**
	 * Totals one user's upper and sub counters over the whole days of [beginTime, endTime), using
	 * 'hp_mgr' keys for managers and 'hp_par' keys otherwise, and adds the nick. For managers it
	 * also reads 'lev' from the 'gm_<group>_<uid>' hash in db10, defaulting to 2 when absent.
	 */
	private final static ITObject _getHpLogMgrInfo(Jedis jedis9,int groupId,int uid,int beginTime,int endTime,boolean mgr){
		
		long upper_count = 0;
		long sub_count = 0;
		
		AccountBean acc = AccountCache.getAccount(uid);
		
		String value = null;
		int tem = beginTime;
		// Integer division drops a partial last day: a 2.5-day span reads two days, and an endTime
		// at or before beginTime reads none.
		int tem_day = (endTime - beginTime)/86400;
		
		String hp_key = mgr?"hp_mgr":"hp_par";
		for(int k = 0;k<tem_day;k++)
		{
			String hp_mgr_upper_key = String.format("g%s:%s:upper:u%s:d%s",groupId,hp_key,uid,tem);
			String hp_mgr_sub_key = String.format("g%s:%s:sub:u%s:d%s",groupId,hp_key,uid,tem);
			
			value = jedis9.get(hp_mgr_upper_key);
			if(StringUtil.isNotEmpty(value)){
				upper_count += Long.parseLong(value);
			}
			value = jedis9.get(hp_mgr_sub_key);
			if(StringUtil.isNotEmpty(value)){
				sub_count += Long.parseLong(value);
			}
			
			tem += 86400;
		}
		
		ITObject info = TObject.newInstance();
		info.putLong("hp_upper",upper_count );
		info.putLong("hp_sub",sub_count);
		info.putString("nick", acc.nick);
		
		if(mgr){
			String gm_key = "gm_" + groupId + "_" + uid;
			String lev_str= Redis.use("group1_db10").hget(gm_key, "lev");
			info.putInt("lev",StringUtil.isEmpty(lev_str)?2:Integer.parseInt(lev_str));
		}
		
		return info;
	}
	
	/**
	 * type 1 returns one summary per manager (lev below 3 in group_member) from manager keys. Any
	 * other type returns a single-element list for uid from partner keys, without lev.
	 */
	public final static ITArray getHpLogMgrInfo(int groupId,int uid,int beginTime,int endTime,int type) throws Exception {
		if(type == 1)
		{
			String sql = String.format("SELECT uid FROM group_member WHERE groupId =%s AND lev <3", groupId);
			ITArray arr=DataBase.use().executeQueryByTArray(sql);
			
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				ITArray list = TArray.newInstance();
				//取管理员
				for(int i=0;i<arr.size();i++){
					ITObject obj=arr.getTObject(i);
					// mgr is true on this path because type is 1.
					ITObject info = _getHpLogMgrInfo(jedis9,groupId,obj.getInt("uid"),beginTime,endTime,type == 1);
					list.addTObject(info);
				}
				
				return list;
			} finally {
				jedis9.close();
			}
		}else{
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				ITArray list = TArray.newInstance();
				// type is not 1 here, so this reads 'hp_par' keys and sets no lev.
				ITObject info = _getHpLogMgrInfo(jedis9,groupId,uid,beginTime,endTime,type == 1);
				list.addTObject(info);
				return list;
			} finally {
				jedis9.close();
			}
		}
	}
	
	/**
	 * Pages reason-7 entries of group_hp_log with nicknames. On the first page (limit 0) it adds
	 * group totals from day keys: pump is hp_cost, and gains is hp_cost minus hp_reward, e.g. 500
	 * - 120 = 380. It also adds the round and valid room counts. Later pages report these values
	 * as 0.
	 */
	public final static ITObject getHpLogPumpInfo(int groupId,int limit,int num,int beginTime,int endTime)throws Exception{
		
		String where_sql=String.format("WHERE gid = %s and reason = %s and time>=%s and time <=%s",groupId,7,beginTime,endTime);
		String sql=String.format("SELECT uid,hp,roomid,pid,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		for(int i=0;i<arr.size();i++){
			ITObject obj=arr.getTObject(i);
			int uid = obj.getInt("uid");
			AccountBean acc=AccountCache.getAccount(uid);
			obj.putString("nick", acc.nick);
		}
		
		int hp_cost = 0;
		int hp_reward = 0;
		int count = 0; 
		int valid_count = 0; 
		
		if(limit == 0){
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try {
				// These are group-wide keys without a pid suffix, summed over whole days like the
				// other day counters.
				String hp_cost_key = String.format("g%s:hp_cost",groupId);
				String hp_reward_key = String.format("g%s:hp_reward",groupId);
				String total_round = String.format("g%s:round",groupId);
				String valid_round = String.format("g%s:valid_room",groupId);
				hp_cost = _getCountValue(jedis9, hp_cost_key, beginTime, endTime);
				hp_reward = _getCountValue(jedis9, hp_reward_key, beginTime, endTime);
				count = _getCountValue(jedis9, total_round, beginTime, endTime);
				valid_count = _getCountValue(jedis9, valid_round, beginTime, endTime);
			}finally{
				jedis9.close();
			}
		}
		
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		resData.putInt("pump", hp_cost);
		resData.putInt("gains", hp_cost - hp_reward);
		resData.putInt("count", count);
		resData.putInt("valid_count", valid_count);
		return resData;
	}
	
	/**
	 * Pages one member's group_hp_log entries from today and the two days before, limited to the
	 * reasons selected by the choose bitmask, and adds m_nick when mgr_id is positive.
	 */
	public final static ITObject getHpLogInfo(int groupId,int tagId,int limit,int num,int choose)throws Exception{
		String reason_sql = "";
		// Each set bit appends its codes with a trailing comma; e.g. choose 0x0A
		// (CHOOSE_UPPER|CHOOSE_PUMP) yields '8,10,7,', trimmed below to '8,10,7'.
		if((choose & CHOOSE_UPPER) != 0){
			reason_sql += "8,10,";
		}
		if((choose & CHOOSE_SUB) != 0){
			reason_sql += "9,11,";
		}
		if((choose & CHOOSE_PUMP) != 0){
			reason_sql += "7,";
		}
		if((choose & CHOOSE_REWARD) != 0){
			reason_sql += "12,";
		}
		
		if((choose & CHOOSE_CHAGE) != 0){
			reason_sql += "15,";
		}
		if((choose & CHOOSE_TRADE) != 0){
			reason_sql += "13,";
		}
		if((choose & CHOOSE_TAKE_REWARD) != 0){
			reason_sql += "14,";
		}
		
		if((choose & CHOOSE_XIPAI) != 0){
			reason_sql += "21,";
		}
	
		if((choose & CHOOSE_ANCHOU) != 0){
			reason_sql += "22,";
		}
		log.info("jefe reason_sql:"+reason_sql);
		
		// The last comma is removed. With no bits set the list becomes '0', which keeps the IN
		// clause valid and matches only reason 0.
		if(StringUtil.isNotEmpty(reason_sql)){
			reason_sql = reason_sql.substring(0, reason_sql.length()-1);
		}else{
			reason_sql = "0";
		}
		
		// The filter time > D-172800 is strict, so a row stamped exactly at the start of the day
		// two days ago is excluded.
		int time = DateUtils.getBeginDay() - 86400*2;
		
		String where_sql=String.format("WHERE gid = %s and uid =%s and reason in(%s) and time > %s",groupId,tagId,reason_sql,time);
		String sql=String.format("SELECT mgr_id,hp,reason,cur_hp,time,info,roomid FROM group_hp_log  %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
		log.info("jefe sql:"+sql);
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		for(int i=0;i<arr.size();i++){
			ITObject obj=arr.getTObject(i);
			int mgr_id = obj.getInt("mgr_id");
			// An mgr_id of 0 or less gets no account lookup and no m_nick.
			if(mgr_id >0)
			{
				AccountBean acc=AccountCache.getAccount(obj.getInt("mgr_id"));
				obj.putString("m_nick", acc.nick);
			}
		}
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}
	
	/**
	 * Lists one member's entries for a room with reasons 6, 7, 20 or 23, stamped from two hours
	 * before to one hour after time; e.g. time 10000 covers 2800 to 13600. Any exception is logged
	 * with the SQL, and an empty object without 'hp_logs' is returned instead.
	 */
	public final static ITObject getHpLogDetailInfo(int groupId,int tagId,String roomId,int time)throws Exception{
		String reason_sql = "";
		reason_sql += "6,";
		reason_sql += "7,";
		reason_sql += "20,";
		reason_sql += "23,";
		
		if(StringUtil.isNotEmpty(reason_sql)){
			reason_sql = reason_sql.substring(0, reason_sql.length()-1);
		}else{
			reason_sql = "0";
		}
		String where_sql=String.format("WHERE gid = %s and uid =%s and reason in(%s) and roomId ='%s' and time >= %s and time <= %s",groupId,tagId,reason_sql,_escapeSql(roomId),time-3600*2,time+3600*1);
		String sql=String.format("SELECT mgr_id,hp,reason,cur_hp,time,info,roomid FROM group_hp_log  %s ORDER BY time desc",where_sql);
		try{
			ITArray arr=DataBase.use().executeQueryByTArray(sql);
			for(int i=0;i<arr.size();i++){
				ITObject obj=arr.getTObject(i);
				int mgr_id = obj.getInt("mgr_id");
				if(mgr_id >0)
				{
					AccountBean acc=AccountCache.getAccount(obj.getInt("mgr_id"));
					obj.putString("m_nick", acc.nick);
				}
			}
			ITObject resData=TObject.newInstance();
			resData.putTArray("hp_logs", arr);
			return resData;
		}catch(Exception e)
		{
			log.info("sql error:"+sql);
			log.error(e);
			ITObject resData=TObject.newInstance();
			return resData;
		}
	}
	
	//转义SQL字符串中的反斜杠和单引号
	private final static String _escapeSql(String value){
		// Null passes through unchanged; formatted into a query with %s it appears as the text
		// null.
		if(value == null){
			return null;
		}
		// Backslashes are doubled first, then each quote is doubled, so the value stays inside one
		// quoted literal; e.g. a'b\ becomes a''b\\.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Sums integer counters stored under key plus ':d<dayStart>' for each whole day from
	 * beginTime. Example: key 'g5:round', begin 1000, end 1000+259200 reads g5:round:d1000,
	 * g5:round:d87400 and g5:round:d173800. Missing keys count as 0 and non-numeric values make
	 * Integer.parseInt throw. beginTime appears verbatim in each key, so only exact stored
	 * day-start values find data.
	 */
	private final static int _getCountValue(Jedis jedis9,String key,int beginTime,int endTime){
		
		String value = null;
		int tem = beginTime;
		int tem_day = (endTime - beginTime)/86400;
		
		int count = 0;
		
		for(int k = 0;k<tem_day;k++)
		{
			String tem_key = String.format("%s:d%s",key,tem);
			value = jedis9.get(tem_key);
			if(StringUtil.isNotEmpty(value)){
				count += Integer.parseInt(value);
			}
			
			tem += 86400;
		}
		
		return count;
	}
	
	/**
	 * Reads one counter; a missing or empty value gives 0.
	 */
	private final static int _getValue(Jedis jedis9,String key){
		int count = 0;
		String value = jedis9.get(key);
		if(StringUtil.isNotEmpty(value)){
			count = Integer.parseInt(value);
		}
		return count;
	}
	
	/**
	 * Pages tagId's nonzero group_hp_log entries with reasons 12, 21 or 22 in [beginTime,
	 * endTime]. The first page also carries total_num (the summed round column) and total_hp. SUM
	 * is read as a double and truncated to int.
	 */
	public final static ITObject getRewardLog(int groupId,int tagId,int limit,int num,int beginTime,int endTime)throws Exception{
		String where_sql=String.format("WHERE gid = %s and (reason = %s or reason = %s or reason = %s ) and time>=%s and time <=%s and uid=%s and hp != 0",groupId,12,21,22,beginTime,endTime,tagId);
		
		int total_num = 0;
		int total_hp = 0;
		if(limit == 0){
			String count_sql=String.format("SELECT IFNULL(SUM(round),0) AS num,IFNULL(SUM(hp),0) AS total_hp FROM group_hp_log %s",where_sql);
			
			ITArray arr=DataBase.use().executeQueryByTArray(count_sql);
			if(arr.size() > 0){
				ITObject obj=arr.getTObject(0);
				total_num = obj.getDouble("num").intValue();
				total_hp = obj.getDouble("total_hp").intValue();
			}
		}
		
		String sql=String.format("SELECT hp,pid,roomid,time,round,reason,info FROM group_hp_log  %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("reward_logs", arr);
		
		resData.putInt("total_num", total_num);
		resData.putInt("total_hp", total_hp);
		return resData;
	}
	
	/**
	 * Reads group day counters over the window, for one pid when pid is positive (suffix
	 * ':p<pid>', e.g. 'g7:valid_room:p3') or group-wide otherwise. Returns valid and total rounds,
	 * hp_cost, and gains = hp_cost - hp_reward.
	 */
	public final static ITObject getRewardLogCount(int groupId,int pid,int beginTime,int endTime){
		String p_key = pid>0?":p"+pid:"";
		String valid_key = String.format("g%s:valid_room%s",groupId,p_key);
		String round_key = String.format("g%s:round%s",groupId,p_key);
		String hp_cost_key = String.format("g%s:hp_cost%s",groupId,p_key);
		String hp_reward_key = String.format("g%s:hp_reward%s",groupId,p_key);
		
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try{
			int v_round = _getCountValue(jedis9, valid_key, beginTime, endTime);
			int round = _getCountValue(jedis9, round_key, beginTime, endTime);
			int hp_cost = _getCountValue(jedis9, hp_cost_key, beginTime, endTime);
			int hp_reward = _getCountValue(jedis9, hp_reward_key, beginTime, endTime);
			
			ITObject resData=TObject.newInstance();
			resData.putInt("v_round", v_round);
			resData.putInt("round", round);
			resData.putInt("hp_cost", hp_cost);
			resData.putInt("gains", hp_cost - hp_reward);
			return resData;
		}finally{	
			jedis9.close();
		}
	}
	
	/**
	 * Pages tagId's reason-14 entries. The caller must be a member (1002), and non-managers must
	 * be in tagId's parent list (1014). Unlike getHpLogTakeBankInfo, this check applies even when
	 * tagId is the caller.
	 */
	public final static ITObject getHpLogTakeInfo(int groupId,int uid,int tagId,int limit,int num,int beginTime,int endTime)throws Exception{
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean==null){
				throw new WebException(1002);
			}
			if(uid_bean.lev >= 3){
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list==null||!par_list.contains(uid)){
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}
		
		// Both time bounds are inclusive, and only reason 14 is selected.
		String where_sql=String.format("WHERE gid = %s and uid=%s and reason = %s and time>=%s and time <=%s",groupId,tagId,14,beginTime,endTime);
		String sql=String.format("SELECT hp,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}
	
	/**
	 * Pages tagId's reason-16 or reason-17 entries after the same checks as getHpLogTakeInfo,
	 * except that a caller asking about itself is not checked.
	 */
	public final static ITObject getHpLogTakeBankInfo(int groupId,int uid,int tagId,int limit,int num,int beginTime,int endTime)throws Exception{
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean==null){
				throw new WebException(1002);
			}
			if(uid_bean.lev >= 3 && uid != tagId){
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list==null||!par_list.contains(uid)){
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}
		
		String where_sql=String.format("WHERE gid = %s and uid=%s and (reason = %s or reason = %s) and time>=%s and time <=%s",groupId,tagId,16,17,beginTime,endTime);
		String sql=String.format("SELECT hp,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s",where_sql,limit,num);
		ITArray arr=DataBase.use().executeQueryByTArray(sql);
		
		ITObject resData=TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}
	
	/**
	 * For each pid in the group's sorted set, reports round, valid, no_valid and diamo_cost over
	 * the window. Managers get group-wide counters multiplied by 100, e.g. 7 rounds become 700.
	 * Others get their own member counters unscaled, with no_valid derived as all_count minus
	 * valid_round2, e.g. 12 - 9 = 3.
	 */
	public final static ITArray getCostCount(int groupId,int uid,int beginTime,int endTime){
		
		String gp_key= GroupCache.genPidsKey(groupId);
		// Only members scored between 10.0 and 11.0 are taken as pids, in the sorted set's order.
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10.0, 11.0);
		
		GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray arr = TArray.newInstance();
		try {
			
			// A level below 3 selects the group-wide keys; other levels read keys scoped to uid.
			if(uid_bean.lev < 3){
				
				//取对应游戏信息
				for(String pid : pids){
					ITObject obj = TObject.newInstance();
					
					String round_key = String.format("g%s:round:p%s",groupId,pid);
					obj.putInt("round", _getCountValue(jedis9, round_key, beginTime, endTime)*100);
					String valid_key = String.format("g%s:valid_room:p%s",groupId,pid);
					obj.putInt("valid", _getCountValue(jedis9, valid_key, beginTime, endTime)*100);
					
					String no_valid_key = String.format("g%s:no_valid_room:p%s",groupId,pid);
					obj.putInt("no_valid", _getCountValue(jedis9, no_valid_key, beginTime, endTime)*100);
					
					String diamo_cost_key = String.format("g%s:diamo_cost:p%s",groupId,pid);
					obj.putInt("diamo_cost",_getCountValue(jedis9, diamo_cost_key, beginTime, endTime)*100);
					
					obj.putInt("pid", Integer.parseInt(pid));
					
					arr.addTObject(obj);
				}
				
			}else{
				//取对应游戏信息
				for(String pid : pids){
					ITObject obj = TObject.newInstance();
					String round_key = String.format("g{%s}:m%s:all_count:p%s",groupId,uid,pid);
					int all_round = _getCountValue(jedis9, round_key, beginTime, endTime); 
					obj.putInt("round", all_round);
					
					String valid_key = String.format("g{%s}:m%s:valid_round2:p%s",groupId,uid,pid);
					int valid = _getCountValue(jedis9, valid_key, beginTime, endTime);
					obj.putInt("valid", valid);
					
					int no_valid_key = all_round - valid;
					obj.putInt("no_valid", no_valid_key);
					
					String diamo_cost_key = String.format("g{%s}:m%s:valid_diamo:p%s",groupId,uid,pid);
					// In this branch diamo_cost is read from the member's valid_diamo key and is
					// not multiplied by 100.
					obj.putInt("diamo_cost", _getCountValue(jedis9, diamo_cost_key, beginTime, endTime));
					
					obj.putInt("pid", Integer.parseInt(pid));
					
					arr.addTObject(obj);
				}
			}
		} finally {
			jedis9.close();
		}
		return arr;
	}
	
	/**
	 * Returns 30 daily entries, oldest first, from 29 days before today up to today. Each holds
	 * its day start and the group's round counter, or the pid's when pid > 0; missing days give 0.
	 */
	public final static ITArray getRoundCount(int groupId,int pid){
		int begin = DateUtils.getBeginDay() - 86400*29;
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray arr = TArray.newInstance();
		try {
			
			String p_key = pid>0?":p"+pid:"";
			
			// begin moves forward one day per iteration and reaches today's start on the last of
			// the 30 steps.
			for(int i=0;i<30;i++){
				String round_key = String.format("g%s:round%s:d%s",groupId,p_key,begin);
				String r_str = jedis9.get(round_key);
				ITObject obj = TObject.newInstance();
				obj.putInt("time", begin);
				int r_num = 0;
				if(StringUtil.isNotEmpty(r_str)){
					r_num = Integer.parseInt(r_str);
				}
				obj.putInt("num", r_num);
				arr.addTObject(obj);
				
				begin+=86400;
			}
		} finally {
			jedis9.close();
		}
		return arr;
	}
	
	/**
	 * Returns three daily consume_hp entries for uid, in order: the day before yesterday,
	 * yesterday and today.
	 */
	public final static ITArray getHpConsumeCount(int groupId,int uid){
		int begin = DateUtils.getBeginDay() - 86400*2;
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray arr = TArray.newInstance();
		try {
			String key = String.format("g%s:m%s:consume_hp",groupId,uid);
			for(int i=0;i<3;i++){
				String hp_key = String.format("%s:d%s",key,begin);
				String r_str = jedis9.get(hp_key);
				ITObject obj = TObject.newInstance();
				obj.putInt("time", begin);
				int r_num = 0;
				if(StringUtil.isNotEmpty(r_str)){
					r_num = Integer.parseInt(r_str);
				}
				obj.putInt("num", r_num);
				arr.addTObject(obj);
				
				begin+=86400;
			}
		} finally {
			jedis9.close();
		}
		return arr;
	}
	
	/**
	 * Reports three group balance totals: hp_num1 sums positive member hp, and hp_num2 sums the
	 * absolute value of negative hp. hp_num3 adds each partner's reward_hp counter, read from db10
	 * rather than db9.
	 */
	public final static ITObject getHpCountInfo (int groupId) throws Exception{
		String sql = String.format("SELECT uid FROM group_member WHERE groupId=%s AND partnerLev >0", groupId);
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		int _t_hp = 0;
		try {
			
			for(int i=0;i<list.size();i++){
				ITObject obj = list.getTObject(i);
				int parentId = obj.getInt("uid");
				String key = String.format("g{%s}:m%s:reward_hp",groupId,parentId);
				
				// A missing reward_hp key adds nothing; the running sum is an int.
				String r_hp = jedis10.get(key);
				if(StringUtil.isNotEmpty(r_hp)){
					_t_hp += Integer.parseInt(r_hp);
				}
			}
			
		} finally {
			jedis10.close();
		}
		
		String where = String.format("FROM group_member WHERE groupId = %s", groupId);
		
		// Two scalar subqueries over the same FROM/WHERE fragment return one row; e.g. hp values
		// 50, -20 and 30 give t_hp1 80 and t_hp2 20.
		String count_sql = String.format("SELECT (SELECT IFNULL(SUM(hp),0) %s AND hp >0) t_hp1, (SELECT IFNULL(SUM(ABS(hp)),0) %s AND hp <0) t_hp2",where,where);
		
		ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
		
		ITObject obj1 = TObject.newInstance();
		if(arr.size() > 0){
			ITObject obj = arr.getTObject(0);
			// The sums come back as doubles and are truncated to long.
			obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
			obj1.putLong("hp_num2", obj.getDouble("t_hp2").longValue());
		}else{
			obj1.putLong("hp_num1", 0);
			obj1.putLong("hp_num2", 0);
		}
		obj1.putLong("hp_num3", _t_hp);
		return obj1;
	}
}
