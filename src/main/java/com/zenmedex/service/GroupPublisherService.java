/*
 * Publishes group-management change notices to other processes. Each static method builds a
 * TObject with the group id gid, a cmd string and the fields for that change, turns it into JSON,
 * and publishes it on the Redis channel mgr_group through the connection named group1_db11. Every
 * notice shares one channel, so a listener can tell them apart only by the cmd value. The methods
 * hold no state, return nothing and need no call order. Publishing is fire-and-forget, so nothing
 * here confirms that any subscriber received a notice.
 */
package com.zenmedex.service;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

public class GroupPublisherService {
	
	/**
	 * These cmd strings are the wire contract with whatever reads mgr_group; renaming one changes
	 * the JSON, and a listener that matches the old text will stop recognizing it.
	 */
	private static final String CMD_UPDATE_JOINS = "update_joins";//更新群人数
	private static final String CMD_DEL_PLAY = "del_play";//从群中删除开组的玩家
	private static final String CMD_ADD_PLAY = "add_play";//添加开组的玩家
	private static final String CMD_UPDATE_PLAY = "update_play";//更新开组的玩家
	private static final String CMD_DEL_GROUP = "del_group";//删除群组
	private static final String CMD_UPDATE_GROUP = "update_group";//更新群组信息
	private static final String CMD_ADD_ROOM = "add_room";//添加房间信息
	private static final String CMD_DEL_ROOM = "del_room";//删除房间信息
	private static final String CMD_UPDATE_MAIL_TIP = "update_mail_tip";//更新消息提醒
	private static final String CMD_UPDATE_MEMBER = "update_member";//更新成员
	
	/**
	 * Public so that a subscriber can listen on the same channel name the publishers here use.
	 */
	public final static String CHANNEL_NAME = "mgr_group";

	/**
	 * Sends gid, uid, option and join_time with cmd update_member; option travels as a raw int and
	 * is not checked here.
	 */
	public static void updateMemberEvt(int gid, int uid,int option,int join_time)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("uid", uid);
		data.putInt("option", option);
		data.putInt("join_time", join_time);
		data.putString("cmd", CMD_UPDATE_MEMBER);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	/**
	 * 添加房间成功
	 * @param gid
	 * @param roomid
	 */
	public static void addRoomEvt(int gid, String roomid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putString("roomid", roomid);
		data.putString("cmd", CMD_ADD_ROOM);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	/**
	 * 删除房间成功
	 * @param gid
	 * @param roomid
	 */
	public static void delRoomEvt(int gid, String roomid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putString("roomid", roomid);
		data.putString("cmd", CMD_DEL_ROOM);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	/**
	 * 创建房间中的开组的玩家删除 
	 * @param gid 群组id
	 * @param pid 操作的pid
	 */
	public static void delPlayEvt(int gid, int pid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("pid", pid);
		data.putString("cmd", CMD_DEL_PLAY);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	/**
	 * @param gid 群组id
	 * @param pid 操作的pid
	 */
	public static void addPlayEvt(int gid, int pid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("pid", pid);
		data.putString("cmd", CMD_ADD_PLAY);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}


	public static void updatePlayEvt(int gid, int pid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("pid", pid);
		data.putString("cmd", CMD_UPDATE_PLAY);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	public static void delGroupEvt(int gid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putString("cmd", CMD_DEL_GROUP);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	/**
	 * Carries all five settings in every notice rather than only the changed one, so callers must
	 * pass the current value of each field, not just the one being edited.
	 */
	public static void updateGroupEvt(int gid,String name,boolean ban,String notice,int option,int show_num)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putString("cmd", CMD_UPDATE_GROUP);
		
		data.putString("name", name);
		data.putBoolean("ban", ban);
		data.putString("notice", notice);
		data.putInt("option", option);
		data.putInt("show_num", show_num);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	
	/**
	 * joins is published exactly as given; the count is neither computed nor checked here.
	 */
	public static void updateJoinsEvt(int gid,int joins)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("joins", joins);
		data.putString("cmd", CMD_UPDATE_JOINS);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
	public static void updateMailTipEvt(int gid,int uid)
	{
		ITObject data = TObject.newInstance();
		data.putInt("gid", gid);
		data.putInt("uid", uid);
		data.putString("cmd", CMD_UPDATE_MAIL_TIP);
		Redis.use("group1_db11").publish(CHANNEL_NAME,data.toJson());
	}
	
}
