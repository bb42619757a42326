/*
 * One static map, shared by the whole process, that JiQiRens increments per play id with merge.
 */
package com.zenmedex.taurus.newRobot;

import java.util.HashMap;
import java.util.Map;

public class jiqiren {
	// 已派出的机器人数, 按玩法ID
	public static Map<Integer, Integer> count2 = new HashMap<Integer, Integer>();
}
