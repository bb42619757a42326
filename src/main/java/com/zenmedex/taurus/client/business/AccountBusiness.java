package com.zenmedex.taurus.client.business;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Robot login on the platform's stores: the session is the db0 hash "{user}:<uid>" (id, nick,
 * portrait, token, and roomid while seated). Both logins return {account, token}.
 */
public class AccountBusiness {
    private static final int ERR_LOGIN = 1001;//账号或密码错误

    /**
     * Logs in with the token already in the session hash; null when there is none.
     */
    public ITObject fastLogin(int uid) throws Exception {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            Map<String, String> user = jedis0.hgetAll("{user}:" + uid);
            if (StringUtil.isEmpty(user.get("token"))) {
                return null;
            }
            return loginInfo(user);
        } finally {
            jedis0.close();
        }
    }

    /**
     * Checks id and password (case-sensitive) against the account table, then writes a new token
     * with the account into the session hash. A roomid already there is kept.
     */
    public ITObject idPasswordLogin(int uid, String password) throws Exception {
        ITArray rows = DataBase.use().executeQueryByTArray("SELECT id, nick, portrait FROM account WHERE id = ? AND password = BINARY ?", uid, password);
        if (rows.size() == 0) {
            throw new WebException(ERR_LOGIN);
        }
        ITObject row = rows.getTObject(0);
        Map<String, String> fields = new HashMap<>();
        fields.put("id", String.valueOf(uid));
        fields.put("nick", row.getString("nick"));
        fields.put("portrait", row.getString("portrait"));
        fields.put("token", UUID.randomUUID().toString());
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        try {
            String session = "{user}:" + uid;
            jedis0.hmset(session, fields);
            return loginInfo(jedis0.hgetAll(session));
        } finally {
            jedis0.close();
        }
    }

    private ITObject loginInfo(Map<String, String> user) {
        ITObject account = TObject.newInstance();
        account.putInt("id", Integer.parseInt(user.get("id")));
        account.putString("nick", user.get("nick"));
        account.putString("portrait", user.get("portrait"));
        if (user.get("roomid") != null) {
            account.putString("roomid", user.get("roomid"));
        }
        ITObject object = TObject.newInstance();
        object.putTObject("account", account);
        object.putString("token", user.get("token"));
        return object;
    }
}
