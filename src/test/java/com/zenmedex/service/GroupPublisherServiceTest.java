/*
 * Checks that the group and member update calls publish JSON on the group channel of the manager
 * Redis database, arriving in call order and with fixed field order. A subscriber thread receives
 * the messages and passes the ones for group 9600 to the test thread through a blocking queue.
 */
package com.zenmedex.service;

import static org.junit.Assert.assertEquals;

import com.taurus.core.plugin.redis.Redis;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class GroupPublisherServiceTest {

    @Test
    public void groupAndMemberEvtsArriveOnMgrGroup() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        JedisPubSub sub = new JedisPubSub() {
            // Publishing only after the subscription is confirmed means neither message goes out
            // before anyone is listening, since Redis keeps no pub/sub messages for subscribers
            // that join later.
            @Override
            public void onSubscribe(String channel, int count) {
                GroupPublisherService.updateGroupEvt(9600, "g", true, "hi", 3, 1);
                GroupPublisherService.updateMemberEvt(9600, 96004, 2, 1700000000);
            }

            @Override
            public void onMessage(String channel, String message) {
                if (message.startsWith("{\"gid\":9600,")) {   // others' tests publish on the channel too
                    got.add(message);
                }
            }
        };
        Thread t = new Thread(() -> {
            try (Jedis j = Redis.use("group1_db11").getJedis()) {
                j.subscribe(sub, GroupPublisherService.CHANNEL_NAME);
            }
        });
        // Daemon, so a subscribe call that never returns after a failed assertion does not keep
        // the JVM alive.
        t.setDaemon(true);
        t.start();
        assertEquals("{\"gid\":9600,\"cmd\":\"update_group\",\"name\":\"g\",\"ban\":true,\"notice\":\"hi\",\"option\":3,\"show_num\":1}",
                got.poll(5, TimeUnit.SECONDS));
        assertEquals("{\"gid\":9600,\"uid\":96004,\"option\":2,\"join_time\":1700000000,\"cmd\":\"update_member\"}",
                got.poll(5, TimeUnit.SECONDS));
        sub.unsubscribe();
    }
}
