// Stand-in for the platform data layer's account cache (com.data.cache), which no registry serves: the
// account row, read from MariaDB and kept in memory until clearData().
package com.data.cache;

import com.data.bean.AccountBean;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountCache {
    private static final Map<Integer, AccountBean> CACHE = new ConcurrentHashMap<>();

    /** The account with that id, or null when there is none or the database cannot be read. */
    public static AccountBean getAccount(int uid) {
        AccountBean bean = CACHE.get(uid);
        if (bean != null) {
            return bean;
        }
        try {
            ITArray rows = DataBase.use().executeQueryByTArray("SELECT nick, portrait FROM account WHERE id = ?", uid);
            if (rows.size() == 0) {
                return null;
            }
            ITObject row = rows.getTObject(0);
            bean = new AccountBean();
            bean.nick = row.getString("nick");
            bean.portrait = row.getString("portrait");
            CACHE.put(uid, bean);
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearData() {
        CACHE.clear();
    }
}
