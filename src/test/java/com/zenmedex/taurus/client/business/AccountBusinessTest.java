/*
 * Tests password login and session login for one seeded account against the database and the
 * default Redis database. Each test starts with rows 9100 to 9109 replaced by account 9101 and
 * with no session hash for 9101 or 9102, so fastLogin has nothing to find until a password login
 * writes a session.
 */
package com.zenmedex.taurus.client.business;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.web.WebException;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class AccountBusinessTest {

    @Before
    public void seed() throws Exception {
        DataBase.use().executeQueryByTArray("DELETE FROM account WHERE id BETWEEN 9100 AND 9109");
        DataBase.use().executeQueryByTArray("INSERT INTO account VALUES (9101, 'r1', 'p1', 'pw')");
        try (Jedis db0 = Redis.use().getJedis()) {
            db0.del("{user}:9101", "{user}:9102");
        }
    }

    @Test
    public void passwordThenFastLogin() throws Exception {
        AccountBusiness ab = new AccountBusiness();
        // Without a session hash there is nothing to resume, so fastLogin returns null.
        assertNull(ab.fastLogin(9101));
        ITObject o = ab.idPasswordLogin(9101, "pw");
        String token = o.getString("token");
        assertEquals("{\"id\":9101,\"nick\":\"r1\",\"portrait\":\"p1\"}", o.getTObject("account").toJson());
        try (Jedis db0 = Redis.use().getJedis()) {
            assertEquals(token, db0.hget("{user}:9101", "token"));
            // The room is written straight into the session hash to check that later logins carry
            // it into the account object.
            db0.hset("{user}:9101", "roomid", "910001");
        }
        // a restart finds the same session, and the room it sits in
        ITObject f = ab.fastLogin(9101);
        assertEquals(token, f.getString("token"));
        assertEquals("910001", f.getTObject("account").get("roomid").toString());
        // a new password login renews the token and keeps the room
        ITObject again = ab.idPasswordLogin(9101, "pw");
        assertNotEquals(token, again.getString("token"));
        assertEquals("910001", again.getTObject("account").getString("roomid"));
    }

    @Test
    public void wrongPasswordOrId() throws Exception {
        AccountBusiness ab = new AccountBusiness();
        // A password that differs only in case, a null password and an unknown id must each throw
        // WebException.
        for (Object[] bad : new Object[][] {{9101, "PW"}, {9101, null}, {9102, "pw"}}) {
            try {
                ab.idPasswordLogin((Integer) bad[0], (String) bad[1]);
                fail("logged in with " + bad[1]);
            } catch (WebException e) {
            }
        }
        // Failed logins leave no session behind.
        assertNull(ab.fastLogin(9101));
        assertNull(ab.fastLogin(9102));
    }
}
