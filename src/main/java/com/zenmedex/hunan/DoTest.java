/*
 * Drives robot logins in two ways. allLogin logs in every robot whose Redis db2 key matches
 * {robot}:*. doTest pairs robot ids with group plays taken from GroupDatas and starts a JiQiRens
 * test for each play that still has leftover robots. State lives in static fields; doTest
 * refreshes datas first and, after a non-empty run, clears the robotIds and groupid arrays of that
 * object and resets several statics.
 */
package com.zenmedex.hunan;

import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.client.business.AccountBusiness;
import com.zenmedex.taurus.util.GroupDatas;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TDataType;
import com.taurus.core.entity.TDataWrapper;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class DoTest{
	public static List<Integer> cardInhand=new ArrayList<Integer>();
	private final static Logger log = Logger.getLogger(DoTest.class);
	public static String card = "";
	public static int seat = 0;
	public static int playerId = 0;
	public static String password = "ROBOT_PASSWORD"; 
	public static String session = "";
	public static String token = "";
	public static String wanfaId = "";
	public static TaurusClient client = null;
	public static TObject datas = null;
	public static int groupId = 0;
	public static String roomId = "";
	public static int count = 0;
	/**
	 * Replaces the shared datas with whatever GroupDatas currently returns.
	 */
	static final void get() {
		datas = GroupDatas.getData();
	}
	
	public String allLogin() throws WebException {
		Jedis jedis2 =Redis.use("group1_db2").getJedis();
		try {
			AccountBusiness accountBusiness = new AccountBusiness();
			// Keys look like "{robot}:42". The text after the first colon, 42 here, is used as the
			// robot id.
			Set<String> allRobotKeys = jedis2.keys("{robot}:*");
			System.out.println(allRobotKeys);
			for(String robotKey : allRobotKeys) {
				try {
					// A key whose suffix is not numeric throws here; the error is printed and the
					// loop goes on to the next key.
					accountBusiness.idPasswordLogin(Integer.parseInt(robotKey.substring(robotKey.indexOf(":") +1)), "ROBOT_PASSWORD");
					// Pauses 100 ms between login requests.
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			jedis2.close();
		}
		// Returns "" in every case; results are visible only through printed errors and login side
		// effects.
		return "";
		
	}
	/**
	 * 圈子中取出需要登录的人
	 */
	public String doTest() throws Exception {
		get();


		ITArray group = datas.getTArray("groupid");
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
            // With no groups, nothing is logged in and the shared arrays are not cleared.
            if(group.size()!=0) {
                log.info("数据--------{}" ,datas);
                
                // 获取机器人ID列表
                ITArray robotIds = datas.getTArray("robotIds");
                // A single index runs across every group and play, so each robot id is handed out
                // at most once per call.
                int robotIndex = 0;  // 当前使用的机器人索引
                
                for (int i = 0; i < group.size(); i++)
                {
                    TDataWrapper tDataWrapper = group.get(i);
                    // Entries that are not objects are skipped. Each object maps group-id strings
                    // to arrays of play ids.
                    if (tDataWrapper.getTypeId() == TDataType.TOBJECT)
                    {
                        TObject tObject = (TObject) tDataWrapper.getObject();
                        Set<String> tObjectSet = tObject.getKeys();
                        
                        for (String key : tObjectSet)
                        {
                        	// A non-numeric group key throws out of doTest after finally closes
                        	// both connections.
                        	int groupId = Integer.parseInt(key);
                            // The play loop below also stops once robots run out. For example,
                            // with 2 robot ids and plays 3, 5 and 7 that all have leftovers, plays
                            // 3 and 5 get robots and play 7 is skipped.
                            ITArray iTArray = tObject.getTArray(key);
    								   
                            // 遍历每个圈子的玩法列表
                            for(int j = 0; j < iTArray.size() && robotIndex < robotIds.size(); j++) {
								int pid = iTArray.getInt(j);
								// These locals hide the static playerId and groupId, which change
								// only in the reset after the loop.
								int playerId = robotIds.getInt(robotIndex);
								
								System.out.println("玩家id: " + playerId + ", 玩法id: " + pid + ", 圈子id: " + groupId);
								JiQiRens jiQiRen=new JiQiRens();
								String redisPlayKey = "g{" + key + "}:play:" + pid;
								// leftover_robot is read per play from db11 under the same
								// g{group}:play:pid key form that MainServer uses.
								String leftoverRobot = jedis11.hget(redisPlayKey, "leftover_robot");

								// A play gets a robot only while the leftover_robot count in its
								// db11 hash is above 0.
								if(leftoverRobot != null && Integer.parseInt(leftoverRobot) > 0 )
								{
								jiQiRen.tcp_test(playerId, pid, groupId);
								// The index advances only when a robot was started, so a play
								// without leftovers does not consume an id.
								robotIndex++;
								}
                                
                            }
                        }
                    }
                }
                //清空数据
				datas.getTArray("robotIds").clear();
				datas.getTArray("groupid").clear();
					// Resets the shared statics so the next call starts from zero values.
					playerId = 0;
					roomId = "";
					groupId =0;
					count = 0;
                
            }

		} finally {
			jedis11.close();
			jedis0.close();
		}
		return "";
	}
}
