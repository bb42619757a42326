/*
 * Runs one automated player account against the game server. login obtains a token through
 * AccountBusiness and builds the session string. connectGame opens a TaurusClient to
 * gameHost:gamePort. joinToRoomId, joinRoom or createRoom then place the robot in a room through
 * GroupRoomBusiness and send the socket join (1002) and ready (1003) messages. Server pushes
 * arrive through the listeners that jianting registers. That handler dispatches on the command
 * string to the HuNanChangSha instance, rebuilds the per-player card maps on 812, and rewrites
 * robot bookkeeping hashes in several Redis databases on 811, 817, 2002 and 2009. Calls must come
 * in order: setRobotid before setHuNanChangSha, login before connectGame, and connectGame before
 * any join, because the join and ready steps dereference client.
 */
package com.zenmedex.taurus.robot;

import com.data.cache.GroupCache;
import com.zenmedex.hunan.HuNanChangSha;
import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.SocketCode;
import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.client.business.AccountBusiness;
import com.zenmedex.taurus.client.business.GroupRoomBusiness;
import com.zenmedex.taurus.newRobot.jiqiren;
import com.zenmedex.taurus.util.ChangShaSuanFaTest;
import com.zenmedex.taurus.util.TinHuChi;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Holds one robot's login, room and seat state, and its own connection to the game server.
 */
public class RobotUser {
    /**
     * Holds the last sampled value of client.isConnected(), taken by connectGame, renconnect and
     * checkIsConnect; the disconnect listener in jianting reconnects without updating it.
     */
    public boolean isconnect = false;
    /**
     * Set to true by login once a response with an account object comes back; connectGame does
     * nothing while it is false.
     */
    public boolean isLogin = false;
    /**
     * Created by setHuNanChangSha; the 1002 reply and the card commands in jianting call into it
     * without a null check, so it must exist before the robot joins a room.
     */
    private HuNanChangSha huNanChangSha;
    private static final Logger log = Logger.getLogger(RobotUser.class);

    public int robotid;                         //机器人ID
    public String password;                 //密码

    /**
     * ready sets 1 and logoutroom and the 2008 command set 0; the 811 command sets 2. outoRoom
     * acts only while this is 1.
     */
    public int status;                      //0没有动作  1进入房间 2逻辑执行中
    public String gameHost;                 //游戏服务器地址
    public String gamePort;                 //游戏服务器端口
    public int      robotGroupid;           //robot groupid
    public int      robotPid;               //robot pid
    /**
     * These five maps are keyed by player ID and hold card lists; the 812 handler clears and
     * refills them, and they are passed as they stand to outCard from the 813 handler and from the
     * 1002 reply.
     */
    private Map<Integer, List<Integer>> playerOutcardsMap = new HashMap<>();
    private Map<Integer, List<Integer>> playerchisMap = new HashMap<>();
    private Map<Integer, List<Integer>> playerpengsMap = new HashMap<>();
    private Map<Integer, List<Integer>> playermingsMap = new HashMap<>();
    private Map<Integer, List<Integer>> playerzisMap = new HashMap<>();
    /**
     * Taken from the login response and sent after a comma behind loginsession as the session
     * parameter of the 1002, 1003 and 1005 messages.
     */
    private String token;
    /**
     * Set from the 1002 reply's playerData entry whose aid equals robotid, and compared there with
     * curren_outcard_seat to decide whether to play at once.
     */
    private int seat;
    private int outcardseat;

    /**
     * Stored in whole seconds as returned by getTime.
     */
    public int intoRoomTime;//进入房间的时间戳

    /**
     * 0 means no room; outoRoom skips its check then. It is set from the account's roomid in
     * login, or from the room hash id or room_id after joinRoom and createRoom.
     */
    public int currentRoomId;//当前房间ID

    /**
     * This robot's connection, with its session and game ID; handlers registered in jianting read
     * this robot's fields.
     */
    public TaurusClient client = null;

    /**
     * Built locally in login as "{user}:" followed by robotid, not read from the server reply; it
     * becomes the client session and the first half of the session parameter.
     */
    private String loginsession;//登陆session

    public void setSeat(int seat){
        this.seat = seat;
    }
    public int getSeat(){
        return this.seat;
    }

    public void setOutcardseat(int outcardseat){
        this.outcardseat = outcardseat;
    }
    public int getOutcardseat(){
        return this.outcardseat;
    }
    public void  setisconnect(boolean isconnect){
        this.isconnect = isconnect;
    }
    public boolean getisconnect(){
        return this.isconnect;
    }
    public void setRobotGroupid(int robotGroupid){
        this.robotGroupid = robotGroupid;
    }
    public int getRobotGroupid(){
        return this.robotGroupid;
    }
    public void setRobotPid(int robotPid){
        this.robotPid = robotPid;
    }
    public int getRobotPid(){
        return this.robotPid;
    }

    public void setRobotid(int robotid)
    {
        this.robotid=robotid;
    }
    public int getRobotid(){return this.robotid;}

    public void setStatus(int status)
    {
        this.status=status;
    }
    public int getStatus(){return this.status;}

    public void setPassword(String password)
    {
        this.password=password;
    }
    public String getPassword(){return this.password;}

    public void setIntoRoomTime(int intoRoomTime){
        this.intoRoomTime = intoRoomTime;
    }
    public int getIntoRoomTime(){
        return this.intoRoomTime ;
    }

    public void setLoginsession(String loginsession){
        this.loginsession = loginsession;
    }
    public String getLoginsession(){
        return this.loginsession;
    }

    public void setGameHost(String gameHost){
        this.gameHost = gameHost;
    }
    public String getGameHost(){
        return this.gameHost;
    }

    public void setGamePort(String gamePort){
        this.gamePort = gamePort;
    }
    public String getGamePort(){
        return this.gamePort;
    }

    public void setCurrentRoomId(int currentRoomId){
        this.currentRoomId = currentRoomId;
    }
    public int getCurrentRoomId(){
        return this.currentRoomId;
    }

    //初始化算法 长沙
    public void setHuNanChangSha(){
        this.huNanChangSha = new HuNanChangSha();
        this.huNanChangSha.setRobotid(robotid);

    }

    public void working() {
    }

    /**
     * Tries fastLogin first and falls back to idPasswordLogin only when that returns null. Success
     * means the response carries an "account" object; then the token is kept and isLogin is set.
     * If both logins fail to yield an account, the method returns quietly with isLogin unchanged.
     * Any exception from either call is rethrown wrapped in a RuntimeException.
     */
    public void login(){
        System.out.println("login:"+robotid);
        ITObject object = null;
        AccountBusiness accountBusiness = new AccountBusiness();
        try {
            object = accountBusiness.fastLogin(robotid);
            System.out.println("object:"+object);
            if (object == null) {
//            必须提供账号密码
                object = accountBusiness.idPasswordLogin(robotid,this.getPassword());
            }
            if(object != null && object.getTObject("account") != null){
                // The session string uses only robotid, so two robots with the same ID would share
                // it.
                this.token = object.getString("token");
                loginsession = "{user}:" + this.robotid;
                if(loginsession!= null){
                    this.isLogin = true;
                    this.setLoginsession(loginsession);
                }
                // A roomid on the account means the robot is already seated. For example, roomid
                // "123456" sets currentRoomId to 123456, opens the connection, then rejoins
                // "room:123456" directly instead of searching.
                if(object.getTObject("account").get("roomid")!= null){
                    String roomid = object.getTObject("account").get("roomid").toString();
                    this.setCurrentRoomId(Integer.parseInt(roomid));
                    // connectGame has to run before joinToRoomId because the 1002 and 1003 steps
                    // inside it send over client.
                    this.connectGame();
                    this.joinToRoomId(roomid);
                }
            }
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    //创建服务器链接
    public void connectGame(){
        // Before login nothing happens, since loginsession and token would be unset.
        if(this.isLogin){
            if(client == null){
                // The address is host and port joined with a colon; for example, gameHost "gs" and
                // gamePort "8700" give "gs:8700". The robot ID string is the client ID that later
                // comes back from getGameID.
                client = new TaurusClient(this.gameHost+":"+this.gamePort,String.valueOf(this.robotid),TaurusClient.ConnectionProtocol.Tcp);
                client.setSession(this.loginsession);
                client.connect();
                // Each new client needs its own listeners; both the command listener and the
                // reconnect-on-disconnect listener are attached here.
                jianting(client);
                // Records the state right after connect returns, not a later change.
                this.setisconnect(client.isConnected());
            }else{
                System.out.println("reconnect");
                System.out.println("client.isConnected()"+client.isConnected());
                // This robot's client, when still connected, is kept as is.
                if(client.isConnected()){
                    this.isconnect = true;
                }else{
                    System.out.println("reconnect"+client.getGameID());

                    // A dead client is replaced by a new one with the same session and fresh
                    // listeners, rather than reconnected in place as renconnect does.
                    client = new TaurusClient(this.gameHost+":"+this.gamePort,String.valueOf(this.robotid),TaurusClient.ConnectionProtocol.Tcp);
                    client.setSession(this.loginsession);
                    client.connect();
                    jianting(client);
                    this.setisconnect(client.isConnected());

                }
            }
        }
    }
    //断线重连
    public void renconnect(){
        // Reuses the existing client object and calls connect only when it reports being
        // disconnected; no listeners are added, since the object already has them. With no client
        // yet it does nothing.
        System.out.println("renconnect:"+this.robotid);
        if(client != null){

            if(!client.isConnected()){
                client.connect();
                this.setisconnect(client.isConnected());
            }

        }
    }


    /**
     * Only refreshes the isconnect flag from this robot's client, and only after login. It never
     * reconnects.
     */
    public void checkIsConnect(){
        System.out.println("checkIsConnect:"+this.robotid+"==="+this.getStatus());

        if(client != null){
            System.out.println("checkIsConnectgetId:"+this.robotid+"==="+client.getId());
            System.out.println("checkIsConnectgetGameID:"+this.robotid+"==="+client.getGameID());
        }

        if(this.isLogin && client!=null){

            if(client != null){
                System.out.println("connectid:"+client.getId());

                this.setisconnect(client.isConnected());

            }
        }

    }

    /**
     * Joins through the group service under the key "room:" plus roomid, then sends 1002 and 1003
     * over the socket and stamps the entry time. It does not set currentRoomId; login does that
     * beforehand. Exceptions are printed and swallowed, so the caller cannot tell whether the join
     * worked.
     */
    public void   joinToRoomId(String  roomid){
        try{
            String room = "room:"+roomid;
            ITObject roomInfos = GroupRoomBusiness.joinRoom(this.robotGroupid, room, this.loginsession,null);
            log.info("房间数据数据时数据1213234453543545------" +roomInfos);
            this.doJoinRoom(this.robotid);
            this.ready();
            this.setIntoRoomTime(this.getTime());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans the group's room set in Redis db11 and joins the first room that meets all of these
     * tests: no fake field, gpid equal to robotPid, a non-empty id, and not exactly two players. A
     * room with one player also fails when that player has a "{robot}:" hash in db2. After the
     * first join it returns; when no room fits it does nothing. Every exception is swallowed, and
     * all three connections are closed in finally.
     */
    public void joinRoom(){
        System.out.println("joinRoom:"+this.robotid);
        Set<String> rooms = null;
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            // Only rooms whose score lies from 100000 to 999999 inclusive are read.
            int min_value = 100000;
            int max_value = 999999;
            String grooms_key = GroupCache.genRoomsKey(this.robotGroupid);
            // With max given before min, the result runs from highest score to lowest, so rooms
            // with higher scores are tried first.
            rooms = jedis11.zrevrangeByScore(grooms_key, max_value, min_value);
            System.out.println("rooms:"+rooms);
            if (rooms.size() > 0) {
                for(String room : rooms){
                    // The indexes used below follow this field order: 0 is fake, 2 is gpid, 3 is
                    // id and 5 is players.
                    List<String> room_list = jedis0.hmget(room, "fake", "status", "gpid", "id", "times", "players", "create_time", "limitInRoom", "fake_existTime");
                    String fake_json = room_list.get(0);
                    // Any room with a fake value is passed over by the empty branch.
                    if (fake_json != null) {
                    } else{

                        String pid = room_list.get(2);
                        System.out.println("pid:"+pid);
                        if( StringUtil.isEmpty(pid)){
                            continue;
                        }else{
                            // A gpid that is not numeric throws here, and the catch below then
                            // ends the whole scan, not just this room.
                            if(robotPid ==Integer.parseInt(pid)){

                                String roomId = room_list.get(3);
                                if(StringUtil.isEmpty(roomId)){
                                    continue;
                                }else{
                                    ITArray players = TArray.newFromJsonData(room_list.get(5));
                                    // A room with exactly two players is skipped. One player leads
                                    // to the robot check below; zero or three or more players go
                                    // straight on to the join.
                                    if(players.size() == 2){
                                        continue;
                                    }else{
                                        if(players.size() == 1){
                                            // For example, a lone player 1001 is looked up as
                                            // "{robot}:1001"; any fields there mark that player as
                                            // a robot, and the room is skipped.
                                            String otherp = String.valueOf(players.get(0));
                                            Map<String, String> othermap = jedis2.hgetAll("{robot}:"+otherp);
                                            if(othermap.size()>0){
                                                continue;
                                            }
                                        }
                                    }
                                }
                                System.out.println("roomId:"+roomId);
                                // The same join, 1002, ready and timestamp sequence as
                                // joinToRoomId, plus currentRoomId taken from the room's id field.
                                ITObject roomInfos = GroupRoomBusiness.joinRoom(this.robotGroupid, room, this.loginsession,null);
                                log.info("房间数据数据时数据1213234453543545------" + roomInfos);
                                this.doJoinRoom(this.robotid);
                                this.ready();
                                this.setIntoRoomTime(this.getTime());
                                this.setCurrentRoomId(Integer.parseInt(roomId));
                                return;
                            }
                        }

                    }

                }
            }
        }catch (Exception e){

        }finally {
            jedis11.close();
            jedis2.close();
            jedis0.close();
        }

    }
    /**
     * Lets matchRoom choose or make a room for robotGroupid and robotPid, joins it by the returned
     * key, sends 1002 and 1003, then records the time and room_id. Any exception is logged with
     * its message only and jedis2 is closed in finally.
     */
    public void createRoom(){
        System.out.println("createRoom:"+this.robotid);
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try{
            String robotskey = "readycreate{"+this.getRobotGroupid()+"}:play:"+this.getRobotPid();
            Set<String> robots = jedis2.keys(robotskey);
            System.out.println("robotskey:"+robotskey);
            System.out.println("robots:"+robots);
            Object room = GroupRoomBusiness.matchRoom(this.robotGroupid,this.robotPid, this.loginsession, "Android", false);
            System.out.println("room:"+room);
            // String.valueOf turns a null match result into the text "null", and the join then
            // uses that as the room key.
            String roomKey = String.valueOf(room);
            ITObject roomInfos = GroupRoomBusiness.joinRoom(this.robotGroupid, roomKey, this.loginsession,null);
            System.out.println("roomInfos:"+roomInfos);

            this.doJoinRoom(this.robotid);
            // The 1002 message has already gone out by this point, so a null roomInfos or a
            // missing room_id fails only after the socket join has been sent.
            String roomId = roomInfos.getString("room_id");
            //  发送准备机器人
            this.ready();
            this.setIntoRoomTime(this.getTime());
            // If room_id is not numeric, the exception lands after ready has been sent, and
            // currentRoomId keeps its previous value.
            this.setCurrentRoomId(Integer.parseInt(roomId));
        }catch (Exception e){
            log.error("joinRoomOrCreateRoom"+e.getMessage());
        }finally {
            jedis2.close();
        }
    }

    public int getTime(){
        // Keeps the first ten digits of the millisecond timestamp, which is whole seconds while
        // that value has 13 digits. For example, 1234567890123 becomes 1234567890. The result fits
        // an int only while seconds stay at or below 2147483647.
        return  Integer.parseInt((System.currentTimeMillis() + "").substring(0,10));
    }

    // 加入游戏房间
    public Boolean doJoinRoom(int playerId){
        try{
            Thread.sleep(2000);
            ITObject params = TObject.newInstance();
            // The value takes the form loginsession,token, for example "{user}:42,abc".
            params.putString("session",this.loginsession+","+token);
            System.out.println("doJoinRoom:"+params);
            System.out.println("dojoini:"+client.getGameID());
            System.out.println("dojoini:"+client.isConnected());

            if(client.isConnected()){
                Message msg = client.send("1002",params, response ->{
                    System.out.println("++++++++++++++++++++++++++++=1002");
                    ITObject obj = response.messageData.param.getTObject("tableInfo");
                    ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
                    if(obj!=null){
                        ITArray playerData = obj.getTArray("playerData");
                        for( int i=0;i<playerData.size();i++){
                            ITObject tms = playerData.getTObject(i);
                            Integer tmuserid = tms.getInt("aid");
                            // The Integer is unboxed, so the IDs are compared by value.
                            if(tmuserid == this.robotid){
                                Integer seat = tms.getInt("seat");
                                this.setSeat(seat);
                            }
                        }

                        System.out.println("playerData:"+playerData);
                        System.out.println("obj:"+obj);
                        System.out.println("reloadInfo:"+reloadInfo);
                        if(reloadInfo!=null){
                            int  curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                            // seat was set a few lines above from this same reply; if this robot
                            // was missing from playerData, the earlier seat value, 0 by default,
                            // is compared instead.
                            if(curren_outcard_seat == this.getSeat()){
                                ITArray hand_card = reloadInfo.getTArray("hand_card");
                                ITArray info_list = reloadInfo.getTArray("info_list");
                                List<Integer> hcard = new ArrayList<>();
                                if (hand_card != null) {
                                    for (int i = 0; i < hand_card.size(); i++) {
                                        hcard.add(hand_card.getInt(i));
                                    }
                                }
                                // This stays an empty array unless an info_list entry has playerid
                                // equal to robotid.
                                ITArray outcard_list2 = new TArray();
                                if (info_list != null) {
                                    for (int i = 0; i < info_list.size(); i++) {
                                        ITObject tms = info_list.getTObject(i);
                                        Integer playerid = tms.getInt("playerid");
                                        if(playerid == this.robotid){
                                            outcard_list2 = tms.getTArray("outcard_list");
                                        }

                                    }
                                }
                                // Only a non-empty hand leads to a play; out-cards are pushed only
                                // when there are any.
                                if(hcard.size()>0){
                                    this.huNanChangSha.updateHandCard(hcard);
                                    if(outcard_list2.size()>0) {
                                        List<Integer> outcards = new ArrayList<>();
                                        for (int i = 0; i < outcard_list2.size(); i++) {
                                            outcards.add(outcard_list2.getInt(i));
                                        }
                                        this.huNanChangSha.updateOutCard(outcards);
                                    }
                                    // This pause blocks inside the reply callback for 2 s before
                                    // playing.
                                    sleepTime(2000);
                                    // The maps are whatever the last 812 left, and they are empty
                                    // when no 812 has arrived since this robot's client was set
                                    // up.
                                    this.huNanChangSha.outCard(client,playerOutcardsMap ,playerchisMap,playerpengsMap,playermingsMap ,playerzisMap);

                                }
                            }
                        }
                    }
                });
                System.out.println("dojoinRoom:"+msg.param);

            }else{
                //断线连接
                this.renconnect();
            }

            return false;

        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return false;
    }

    public void outoRoom(){
        // Leaves only while status is 1, that is, after ready has succeeded. It reads the room
        // hash for currentRoomId in db0 and calls logoutroom when the players field is missing or
        // lists fewer than two players. Exceptions are swallowed and the connection is closed in
        // finally.
        System.out.println("outoRoom:"+1);
        if(this.getStatus() != 1){

        }else{

            Jedis jedis0 = Redis.use("group1_db0").getJedis();
            try{
                System.out.println("getCurrentRoomId:"+this.getCurrentRoomId());
                if(this.getCurrentRoomId() != 0){
                    System.out.println("getCurrentRoomId:"+1);

                    String roomkey = "room:"+this.getCurrentRoomId();
                    // Index 5 is players in this field list.
                    List<String> room_list = jedis0.hmget(roomkey, "fake", "status", "round", "id", "times", "players", "create_time", "fake_existTime");

                    System.out.println("room_list:"+room_list);
                    if (room_list.get(5) == null) {
                        this.logoutroom();
                    }

                    ITArray players = TArray.newFromJsonData(room_list.get(5));
                    System.out.println("players:"+players);


                    // For example, players "[1001]" has size 1, and the robot leaves.
                    if (players.size() < 2) {
                        this.logoutroom();
                    }
                }
            }catch (Exception e){

            }finally {
                jedis0.close();
            }
        }

    }

    public void logoutroom(){
        // Sends 1005 with the combined session and ignores the reply. status returns to 0 only
        // when the client was connected, so a disconnected robot keeps its old status.
        ITObject params = TObject.newInstance();
        params.putString("session",this.loginsession+","+token);
        System.out.println("logoutroom:"+params);
        if(client.isConnected()) {
            client.send("1005",params, response ->{});
            this.setStatus(0);
        }
    }
    //准备机器人
    public String ready(){
        // Waits 1 s, then sends 1003. status becomes 1 only when the client is connected. The
        // return value is always null. The 817 handler calls this again after each settlement, so
        // the robot readies for the next round.
        try {
            Thread.sleep(1000);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        ITObject params = TObject.newInstance();
        params.putString("session",this.loginsession+","+token);
        System.out.println("ready:"+params);
        if(client.isConnected()){
            client.send("1003",params, response -> {
                System.out.println("1003:"+response);

            });
            this.setStatus(1);
        }
        return null;
    }


    public void clientconnect(){
        // Needs a client created earlier by connectGame.
        client.connect();

    }

    /**
     * Attaches two listeners to the given client. "onevent" reads the Message from the event and
     * branches on its command string. "connect" calls connect again whenever the reported code is
     * Disconnect. The handlers read and write this robot's fields and the shared maps.
     */
    public void jianting(TaurusClient client){
        client.addEventListener("onevent", new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // A null message ends handling without any change.
                Message message = (Message) event.getParameter("msg");
                if (message == null) { // 说明此uid对应的robot掉线了
                    return ;
                }
                final ITObject param = message.param;
                String command = message.command;
                System.out.println("command: "+command);
                System.out.println("clientId:"+client.getId());
                System.out.println("message:"+client.getSession());

                if(StringUtil.isNotEmpty(command)){
                    System.out.println("command: " +robotid+"--------------"+command);
                    // 811 sets status to 2. It reads circleId and pid from "{robortInfo}:" plus
                    // robotid in db2 and, unless pid is "0", writes "2" for this robot in
                    // g{circleId}:play:pid. For example, circleId 7 and pid 3 write field robotid
                    // = "2" in g{7}:play:3. Then the message goes to cardInHead.
                    if("811".equalsIgnoreCase(command)){
                        setStatus(2);
                        Jedis jedis222 = Redis.use("group1_db2").getJedis();
                        String key = robotid+"";//机器人id
                        log.info("key+++++++++++++++++++++++++++++++++++"+key);
                        // Both fields must exist; a pid of "0" skips the write below.
                        if(jedis222.hget("{robortInfo}:"+key,"circleId") != null && jedis222.hget("{robortInfo}:"+key,"pid")!=null ){
                            String circleId = jedis222.hget("{robortInfo}:"+key,"circleId");
                            log.info("circleId +++++++++++++++++++++++++"+circleId);
                            String pid = jedis222.hget("{robortInfo}:"+key,"pid");
                            log.info("pid +++++++++++++++++++++++++"+pid);
                            String getStart = "g{"+circleId+"}:play:"+pid;//机器人可以进入的部队hash
                            if(!pid.equals("0")){
                                log.info("getStart +++++++++++++++++++++++++"+getStart);

                                jedis222.hset(getStart,key,"2");
                            }

                        }
                        jedis222.close();
                        huNanChangSha.cardInHead(command,message,client);
                        log.info("client    "+client);
                    }else if("812".equalsIgnoreCase(command)){
                        //庄家摸牌
                        ITArray outcard_map = param.getTArray("outcard_map");
                        // 812 rebuilds all five maps from scratch out of the message arrays, then
                        // hands the message to the static drawCard.
                        ITArray opchicards = param.getTArray("opchicards");
                        ITArray oppengcards = param.getTArray("oppengcards");
                        ITArray opmingcards = param.getTArray("opmingcards");
                        ITArray opzicards = param.getTArray("opzicards");

                        //获取到所有的数据进行计算
                        playerOutcardsMap.clear();
                        playerchisMap.clear();
                        playerpengsMap.clear();
                        playermingsMap.clear();
                        playerzisMap.clear();
                        // The maps were just cleared, so a player missing from this message is
                        // left with no entry rather than stale cards; a missing array leaves its
                        // map empty.
                        if(outcard_map != null){
                            for (int i = 0; i < outcard_map.size(); i++) {
                                ITObject playerData = outcard_map.getTObject(i);
                                int playerId = playerData.getInt("playerId");
                                ITArray outcardsArray = playerData.getTArray("outcards");


                                List<Integer> outcardsList = new ArrayList<>();
                                for (int j = 0; j < outcardsArray.size(); j++) {
                                    outcardsList.add(outcardsArray.getInt(j));
                                }
                                // If one message lists the same playerId twice, the later list
                                // replaces the earlier one.
                                playerOutcardsMap.put(playerId, outcardsList);
                            }
                        }

                        if(opchicards != null){
                            for (int i = 0; i < opchicards.size(); i++) {
                                ITObject playerData =  opchicards.getTObject(i);
                                int playerId = playerData.getInt("playerId");
                                ITArray outchiArray = playerData.getTArray("opchicards");

                                List<Integer> outchiList = new ArrayList<>();
                                for (int j = 0; j < outchiArray.size(); j++) {
                                    outchiList.add(outchiArray.getInt(j));
                                }
                                playerchisMap.put(playerId, outchiList);
                            }
                        }

                        if(oppengcards != null){
                            for (int i = 0; i < oppengcards.size(); i++) {
                                ITObject playerData =  oppengcards.getTObject(i);
                                int playerId = playerData.getInt("playerId");
                                ITArray outpengArray = playerData.getTArray("oppengcards");

                                List<Integer> outpengList = new ArrayList<>();
                                for (int j = 0; j < outpengArray.size(); j++) {
                                    outpengList.add(outpengArray.getInt(j));
                                }
                                playerpengsMap.put(playerId, outpengList);
                            }
                        }

                        if(opmingcards != null){
                            for (int i = 0; i < opmingcards.size(); i++) {
                                ITObject playerData =  opmingcards.getTObject(i);
                                int playerId = playerData.getInt("playerId");
                                ITArray outmingArray = playerData.getTArray("opmingcards");
                                List<Integer> outmingList = new ArrayList<>();
                                for (int j = 0; j < outmingArray.size(); j++) {
                                    outmingList.add(outmingArray.getInt(j));
                                }
                                playermingsMap.put(playerId, outmingList);
                            }
                        }

                        if(opzicards != null){
                            for (int i = 0; i < opzicards.size(); i++) {
                                ITObject playerData =  opzicards.getTObject(i);
                                int playerId = playerData.getInt("playerId");
                                ITArray outziArray = playerData.getTArray("opzicards");
                                List<Integer> outziList = new ArrayList<>();
                                for (int j = 0; j < outziArray.size(); j++) {
                                    outziList.add(outziArray.getInt(j));
                                }
                                playerzisMap.put(playerId, outziList);
                            }
                        }
                        // drawCard is called on the class, not on this robot's huNanChangSha
                        // instance.
                        HuNanChangSha.drawCard(command, message);


                    }else if("819".equalsIgnoreCase(command)){
                        //摸牌
                        huNanChangSha.getCard(command,message,client);
                    }else if("813".equalsIgnoreCase(command)){
                        //出牌
                        System.out.println("进入出牌11111111111111112222222");
                        System.out.println("client4444444444444444"+client);
                        // 813 plays a card using the maps as the last 812 left them.
                        huNanChangSha.outCard(client,playerOutcardsMap ,playerchisMap,playerpengsMap,playermingsMap ,playerzisMap);
                     }else if("814".equalsIgnoreCase(command)){
                        //出牌后碰,吃 杠 胡
                        huNanChangSha.actionCard(param,client);
                    }else if("2002".equalsIgnoreCase(command)){//退出桌子
                        // 2002 finds the robot's info by client.getGameID(), which is the robot ID
                        // string given when the client was built. It sends 1005 with an empty
                        // parameter object, and in the reply resets circleId, pid and room_id to
                        // "0" and writes "0" for this robot in the g{circleId}:play:pid hash.
                        System.out.println("comds:2002");
                        ITObject params = TObject.newInstance();
                        String aid = client.getGameID();
                        String getKey = "{robortInfo}:"+aid;
                        Jedis jedis20 = Redis.use("group1_db2").getJedis();
                        String circleId1 = jedis20.hget(getKey,"circleId");
                        String pid = jedis20.hget(getKey,"pid");
                        // The key is built from values read now, before the reply; if circleId or
                        // pid is absent, the text "null" goes into the key.
                        String key = "g{"+circleId1+"}:play:"+pid;
                        // The reply comes after jedis20 is closed, so it takes a connection of its own.
                        client.send("1005",params, response -> {
                            log.info("退出状态1---------"+response);
                            log.info("退出状态1getKey---------"+getKey);
                            log.info("退出状态1key---------"+key);
                            log.info("退出状态1aid---------"+aid);
                            try (Jedis jedis2 = Redis.use("group1_db2").getJedis()) {
                                jedis2.hset(getKey,"circleId","0");
                                jedis2.hset(getKey,"pid","0");
                                jedis2.hset(getKey,"room_id","0");
                                jedis2.hset(key,aid,"0");
                            }
                        });
                        jedis20.close();
                    }else if("2009".equalsIgnoreCase(command)){//房间有可能脏状态
                        // 2009 repairs the robot's bookkeeping. A start of 1 marks the robot "2"
                        // in its g hash. When the room lists exactly one player and pid is not
                        // "0", it increments leftover_robot and, unless the robot is marked "2",
                        // lowers jiqiren.count2 for pid. It then waits 5 s and leaves through 1005
                        // if the robot is still not marked.
                        log.info("斤斤计较急急急急急急急急急====="+param);
                        Jedis jedis22 = Redis.use().getJedis();
                        Jedis jedis33 = Redis.use("group1_db2").getJedis();
                        Jedis jedis = Redis.use("group1_db0").getJedis();
                        try {
                        String aid = client.getGameID();
                        String getKey = "{robortInfo}:"+aid;
                        log.info("连接的id---------------:"+aid);
                        ITObject params = TObject.newInstance();
                        // The branch needs pid and room_id in the robot's info hash; without them
                        // nothing is changed.
                        if(jedis33.hget(getKey,"pid") != null){
                            String circleId1 = jedis33.hget(getKey,"circleId");
                            String pid = jedis33.hget(getKey,"pid");
                            String key = "g{"+circleId1+"}:play:"+pid;
                            if(jedis33.hget(getKey,"room_id") != null){
                                String roomid = jedis33.hget(getKey,"room_id");
                                String roomKey = "room:"+roomid;
                                 Integer start = param.getInt("start");//读秒
                                log.info("获取数据的key----------------"+key);
                                if (start == 1) {
                                    log.info("进入修好状态12345------------"+aid);
                                    // This "2" mark is what the two later checks of this robot's
                                    // field look for; a robot marked here stays in the room.
                                    jedis33.hset(key, aid, "2");
                                    log.info("进入修好状态ttttttttttttttt------------"+jedis33.hget(key,aid));
                                }
                                if(jedis22.hget(roomKey,"players") != null){
                                    String players = jedis22.hget(roomKey,"players");
                                    // The players text is split by hand; for example, "[1001]"
                                    // becomes the single ID "1001", while "[1001,1002]" gives two
                                    // IDs and does nothing.
                                    if (!players.equals("[]")){
                                        players = players.substring(1, players.length() - 1);
                                        String[] playerIds = players.split(",");
                                        if(playerIds.length == 1 && !pid.equals("0"))
                                        {
                                            Jedis jedis20 = Redis.use("group1_db11").getJedis();
                                            System.out.println("进入 -------------------------");
                                            // This increment goes to the hash of the same name in
                                            // db11, not the db2 hash that holds the robot's own
                                            // field.
                                            jedis20.hincrBy(key, "leftover_robot", 1);
                                            jedis20.close();
                                            String value = jedis33.hget(key,aid);
                                            log.info("2009-----value----"+value);
                                            if(!value.equals("2")){
                                                if (jiqiren.count2 != null && jiqiren.count2.containsKey(Integer.parseInt(pid))){
                                                Integer currentValue = jiqiren.count2.get(Integer.parseInt(pid));
                                                // The count is lowered only while above zero, so
                                                // this path never takes it negative.
                                                if( currentValue > 0){
                                                    jiqiren.count2.put(Integer.parseInt(pid), currentValue - 1);}
                                                }
                                                System.out.println("jiqiren.count2000000000000-------------"+jiqiren.count2);
                                                if (jiqiren.count2 != null && jiqiren.count2.containsKey(Integer.parseInt(pid))) {
                                                    Integer value1 = jiqiren.count2.get(Integer.parseInt(pid));
                                                    Jedis jedis12 = Redis.use("group1_db11").getJedis();
                                                    String shangxianRobot = jedis12.hget(key,"shangxian_robot");
                                                    String leftoverRobot = jedis12.hget(key,"leftover_robot");
                                                    // When the count for pid reaches 0, leftover_robot
                                                    // is reset to shangxian_robot; for example,
                                                    // shangxian_robot "5" makes leftover_robot "5".
                                                    if (shangxianRobot != null && leftoverRobot != null && value1 == 0 ){
                                                        System.out.println("key leftover_robot "+key);
                                                        jedis12.hset(key, "leftover_robot", shangxianRobot);
                                                    }
                                                    jedis12.close();
                                                }

                                                // The field is read again after 5 s, so a "2"
                                                // written in the meantime, such as by an 811 or
                                                // another 2009 with start 1, keeps the robot from
                                                // leaving.
                                                sleepTime(5000);
                                                String valueq = jedis33.hget(key,aid);
                                                log.info("redis----状态状态111223243546----"+valueq);
                                                // The reply comes after jedis33 is closed, so it takes a
                                                // connection of its own.
                                                if(!valueq.equals("2")){
                                                    client.send("1005",params, response -> {
                                                        log.info("退出状态---------"+response);
                                                        log.info("退出状态getKey---------"+getKey);
                                                        log.info("退出状态key---------"+key);
                                                        log.info("退出状态aid---------"+aid);
                                                        try (Jedis jedis2 = Redis.use("group1_db2").getJedis()) {
                                                            jedis2.hset(getKey,"circleId","0");
                                                            jedis2.hset(getKey,"pid","0");
                                                            jedis2.hset(getKey,"room_id","0");
                                                            jedis2.hset(key,aid,"0");
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        } finally {
                            // All three connections are closed whatever branch was taken above.
                            jedis33.close();
                            jedis22.close();
                            jedis.close();
                        }

                    }else if("2001".equalsIgnoreCase(command)){//房间有可能脏状态
                        // 2001 is only logged.
                        log.info("2001-------状态状态------"+param);
                    }else if("817".equalsIgnoreCase(command)){
                        //结算
                        //准备

                        huNanChangSha.getChangShaCardInhand().clear();
                        // 817 is settlement. The hand groups of huNanChangSha are cleared, and so
                        // are the class-level fields of TinHuChi and ChangShaSuanFaTest; being
                        // static, those are shared by every robot in the process. Settlement types
                        // 1 and 2 also release the robot in Redis, and every type ends with ready.
                        huNanChangSha.getChuGuoCardInhand().clear();
                        huNanChangSha.getpongGroup().clear();
                        huNanChangSha.getchowGroup().clear();
                        TinHuChi.lastTingCount = 0;
                        TinHuChi.isMoreThanLast = false;
                        ChangShaSuanFaTest.isTin = false;
                        ChangShaSuanFaTest.isChi = false;
                        ChangShaSuanFaTest.isPeng = false;
                        ChangShaSuanFaTest.tinCards.clear();
                        Integer type = param.getInt("type");
                        // The type is unboxed; other types skip the Redis release but still reach
                        // ready.
                        if(type == 1 || type ==2){
                            Jedis jedis11s = Redis.use("group1_db11").getJedis();
                            try {
                                Jedis jedis21 = Redis.use("group1_db2").getJedis();
                                try {
                                    String key = robotid+"";//机器人id
                                    if(jedis21.hget("{robortInfo}:"+key,"circleId") != null && jedis21.hget("{robortInfo}:"+key,"pid")!=null ){
                                        String circleId = jedis21.hget("{robortInfo}:"+key,"circleId");
                                        String pid = jedis21.hget("{robortInfo}:"+key,"pid");
                                        String getStart = "g{"+circleId+"}:play:"+pid;//机器人可以进入的部队hash
                                        // Writing "0" for this robot in its g hash undoes the "2"
                                        // mark set by 811.
                                        jedis21.hset(getStart,key,"0");
                                        System.out.println("jiqiren.count2886746435243211-------------"+jiqiren.count2);
                                        if (jiqiren.count2 != null && jiqiren.count2.containsKey(Integer.parseInt(pid))){
                                            Integer currentValue = jiqiren.count2.get(Integer.parseInt(pid));
                                            if( currentValue > 0){
                                                jiqiren.count2.put(Integer.parseInt(pid), currentValue - 1);
                                            }
                                        }
                                        // These resets come after pid was read above. The count
                                        // check and the leftover reset on getStart reuse it.
                                        jedis21.hset("{robortInfo}:"+key,"circleId","0");
                                        jedis21.hset("{robortInfo}:"+key,"pid","0");
                                        jedis21.hset("{robortInfo}:"+key,"room_id","0");
                                        System.out.println("jiqiren.count2-------------"+jiqiren.count2);
                                        // pid still holds the value read before the resets, so the
                                        // count check and the leftover reset target the robot's
                                        // previous g hash.
                                        if (jiqiren.count2 != null && jiqiren.count2.containsKey(Integer.parseInt(pid))) {
                                            Integer value = jiqiren.count2.get(Integer.parseInt(pid));
                                            Jedis jedis12 = Redis.use("group1_db11").getJedis();
                                                String shangxianRobot = jedis12.hget(getStart,"shangxian_robot");
                                                String leftoverRobot = jedis12.hget(getStart,"leftover_robot");
                                            // As in 2009, leftover_robot returns to
                                            // shangxian_robot once the count for pid is 0.
                                            if ( shangxianRobot != null && leftoverRobot != null && value == 0){
                                                jedis12.hset(getStart, "leftover_robot", shangxianRobot);
                                            }
                                            jedis12.close();
                                        }

                                    }
                                }catch (Exception e) {
                                e.printStackTrace();
                                } finally {
                                    jedis21.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                jedis11s.close();
                            }
                        }
                        //发送准备机器人
                        RobotUser.this.ready();
                    }else if("815".equalsIgnoreCase(command)){
                        //删除出国牌库
                        huNanChangSha.shanchuchuguopai(param);
                    }else if("820".equalsIgnoreCase(command)){//通知下一家状态
                        // 820 goes to the static changePlayer, not to this robot's instance.
                        HuNanChangSha.changePlayer(command,message);
                    }else if("2008".equalsIgnoreCase(command)){//其他玩家准备状态
                        // 2008 sets status back to 0, so outoRoom will no longer act until ready
                        // sets 1 again.
                        RobotUser.this.setStatus(0);
                    }else if("825".equalsIgnoreCase(command)){//测试消息
                        // 825, 822 and 835 each answer with a 612 message and ignore its reply.
                        // 825 and 835 send qi 0 and id 1; 822 sends only id 1.
                        ITObject params = TObject.newInstance();
                        params.putInt("qi", 0);
                        params.putInt("id", 1);
                        client.send("612",params, response -> {});
                    }else if("822".equalsIgnoreCase(command)){//测试消息
                        ITObject params = TObject.newInstance();
                        params.putInt("id", 1);
                        client.send("612",params, response -> {});
                    }else if("835".equalsIgnoreCase(command)){//测试消息
                        ITObject params = TObject.newInstance();
                        params.putInt("qi", 0);
                        params.putInt("id", 1);
                        client.send("612",params, response -> {});
                    }
                }
            }
        });
        client.addEventListener("connect", new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // Reconnects the same client object in place; isconnect is not updated here, so it
                // can stay stale until checkIsConnect or connectGame runs.
                SocketCode code = (SocketCode) event.getParameter("code");
                if(code == SocketCode.Disconnect){
                    client.connect();
                }
            }
        });
    }
    public static void sleepTime(int time) {
        // An interrupt ends the pause early; the exception is printed and not rethrown, and the
        // caller goes on as if the full time had passed.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



}
