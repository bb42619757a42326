/*
 * Loads robot settings from config/robot-config.xml under the WORKDIR system property into static
 * fields, then at start reads the robot ids for the configured group and play from a Redis hash
 * and builds one RobotUser per id. A 5-second task on the TPServer timer pool walks every stored
 * robot through login, connect or reconnect, joining or creating a room, and leaving the room
 * after a time check. A daemon thread pumps NetManager events about every 100 ms. A one-thread
 * scheduler clears AccountCache and GroupCache every 600 seconds until onStop shuts it down.
 * onStart depends on the groupid, pid, password, host and port that the constructor sets.
 */
package com.zenmedex;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.zenmedex.taurus.client.NetManager;
import com.zenmedex.taurus.robot.RobotUser;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.permanent.TPServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import redis.clients.jedis.Jedis;

public class MainServer extends Extension
{
	// 定时清理缓存的调度器
	private ScheduledThreadPoolExecutor timeScheduler;
	/**
	 * Hash key in Redis group1_db1 that readVersion reads together with FORCE_VER_KEY.
	 */
	private static final String WEB_CONFIG_KEY = "web_config";
	// 强制更新版本
	private static final String FORCE_VER_KEY = "force_ver";
	/**
	 * Root element of the robot config; it stays null when the file is absent or fails to parse.
	 */
	public static Element gameConfig;
	/**
	 * groupid and pid stay 0 unless the config sets them, and onStart builds its Redis key from
	 * both.
	 */
	public static int groupid;   //圈子群号
	public static int pid;   //玩法ID
	private static String password;  //机器人密码
	private static Map<String, String> robotmap;   //所有机器人
	private static String gameHost;  //主机
	private static String gamePort;  //端口
	/**
	 * Keyed by robot id, so duplicate ids collapse to one robot. onStart fills it before it
	 * schedules the timer task, and the task then only iterates it.
	 */
	private static Map<Integer, RobotUser> robotUserMap;  //存储健在的机器人
	public static Map<String, String> lua_map =new HashMap<String, String>();

	public MainServer() {
		robotUserMap= new HashMap<Integer, RobotUser>();
		//加载机器人配置
		String path=System.getProperty("WORKDIR");
		File file = new File(path+"/config/robot-config.xml");
		// When the file is absent, every config field keeps its default (0 for the ids, null for
		// the strings) and the constructor goes on to start the scheduler.
		if (file.exists()) {	
			try (InputStream is=new FileInputStream(file))
			{	
				SAXBuilder builder=new SAXBuilder();
				// 禁止解析外部实体
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document document=builder.build(is);
				gameConfig=document.getRootElement();
				//圈子ID
				groupid = Integer.parseInt(gameConfig.getChildTextTrim("groupid"));
				//playID
				pid = Integer.parseInt(gameConfig.getChildTextTrim("pid"));
				//密码
				password = gameConfig.getChildTextTrim("password");
				//游戏ip
				gameHost = gameConfig.getChildTextTrim("gameHost");
				//游戏端口
				gamePort = gameConfig.getChildTextTrim("gamePort");
			} catch (Exception e)
			{	
				// After a failure partway through, fields assigned before the failing step keep
				// their values and the later ones keep their defaults.
				e.printStackTrace();
			}
		   }	
		
		System.out.println("Main Server Started");
		// One thread is enough because the only task is the cache clear. Its initial delay is 0,
		// so the first clear runs as soon as the constructor finishes.
		timeScheduler = new ScheduledThreadPoolExecutor(1);
		// 间隔600秒
		timeScheduler.scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				AccountCache.clearData();
				GroupCache.clearData();
				System.gc();
			}
		}, 0, 600, TimeUnit.SECONDS);
	}
	
	public int readVersion(){
		 // hget returns null when the field is absent, and parseInt then throws
		 // NumberFormatException to the caller.
		 return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
	}

	@Override
	public void configRoute(Routes me)
	{
	
	}
	
	@Override
	public void onStart() {
		System.out.println("onStart starting...");
		
		// 启动游戏事件处理线程
		startNetEventThread();
		// The connection is used only to read the robot list and is closed in finally. The
		// scheduled task does not touch it.
		Jedis jedis2=Redis.use("group1_db2").getJedis();
		try{
			// For groupid 12 and pid 3 the key is "g{12}:play:3". Each field name is a robot id. A
			// non-numeric field ends the loop and also skips scheduling the 5-second task, since
			// both sit in this try; the error is printed.
			String   robotskey="g{"+groupid+"}:play:"+pid;
			Map<String, String> maprobot=jedis2.hgetAll(robotskey);
			for (Map.Entry<String, String> entry :  maprobot.entrySet()) {   
				//创建机器人	
				System.out.println(entry.getKey()+":"+entry.getValue());
				
				//初始化机器人
				RobotUser robotUser=new RobotUser();
				robotUser.setRobotid(Integer.parseInt(entry.getKey()));
				robotUser.setPassword(password);
				robotUser.setGameHost(gameHost);
				robotUser.setGamePort(gamePort);
				robotUser.setRobotGroupid(groupid);
				robotUser.setRobotPid(pid);
				robotUser.setHuNanChangSha();
				robotUserMap.put(Integer.parseInt(entry.getKey()), robotUser);
			}
			// The first run is immediate and later runs start every 5 seconds. A run that overruns
			// delays the next run instead of overlapping it.
			TPServer.me().getTimerPool().scheduleAtFixedRate(new Runnable()
			{
				public void run()
				{
					 System.out.println("groupid"+groupid);
					 System.out.println("pid"+pid);
						for (Map.Entry<Integer, RobotUser> entry :  robotUserMap.entrySet()) {   
							// A robot whose step throws is printed and skipped until the next run.
							try {
							RobotUser robotUser=entry.getValue();
							//第一步查看机器人是否登录成功了
							if(robotUser.isLogin==false){				
								//登录
								robotUser.login();
							}
						    System.out.println("robotUser.isconnect"+robotUser.getisconnect());
							// A robot not yet marked connected opens a new game connection; a
							// connected one goes through renconnect instead.
							if(robotUser.getisconnect()==false){
								//连接游戏服务器
								robotUser.connectGame();
							}else{
								//重连机制
								robotUser.renconnect();
							}
							robotUser.checkIsConnect();
							// The status is read again after joinRoom. A room is created only if
							// joining left the robot outside a room, so a successful join skips
							// createRoom.
							if(robotUser.getStatus()==0){  //不在房间
								robotUser.joinRoom();
							}
							if(robotUser.getStatus()==0){  //不在房间
								robotUser.createRoom();
							}	
							
							System.out.println("robotUser.getIntoRoomTime()"+robotUser.getIntoRoomTime());
							System.out.println("robGetTiem"+robotUser.getTime());
							
							// The robot leaves once getTime is at least 6 past getIntoRoomTime.
							// For example, with an entry time of 100, the robot stays at time 105
							// and leaves at time 106.
							if(robotUser.getIntoRoomTime()+6<=robotUser.getTime()){
								robotUser.outoRoom();
							}	
							} catch (Exception e) {
								e.printStackTrace();
							}
						}									
				}
			}, 0, 5, TimeUnit.SECONDS);
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			jedis2.close();
		}
		
		
	}
	
	 /**
     * 启动 NetManager 的事件处理线程
     */
    private void startNetEventThread() {
        // The loop ends only when the thread is interrupted, which is detected while it sleeps.
        Thread eventThread = new Thread(() -> {
            while (true) {
                try {
                    // 处理网络事件
                    NetManager.processEvents();

                    // 休眠一小段时间，避免占用过多CPU
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // 捕获其他异常，防止线程意外退出
                }
            }
        }, "NetEvent-Thread");
        // As a daemon, this thread does not keep the JVM alive by itself.
        eventThread.setDaemon(true);
        eventThread.start();
    }
	
	/**
	 * Only the cache scheduler is stopped here; the robot task on the TPServer timer pool and the
	 * event thread are left as they are.
	 */
	public void onStop()  {
		if (timeScheduler != null)
		{
			timeScheduler.shutdownNow();
		}
	}
	

}
