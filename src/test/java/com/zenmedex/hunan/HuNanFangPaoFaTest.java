/*
 * Feeds one HuNanFangPaoFa a 20-card deal for its own seat through an 811, then checks its
 * discard, the printed log line and its session. It also checks its answer to a two-card call tip
 * and its handling of an 819 draw for its seat. The GameServer and client are made inside the
 * test, and tearDown stops the server.
 */
package com.zenmedex.hunan;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.zenmedex.StandIn;
import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.TaurusClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.GameServer;

public class HuNanFangPaoFaTest {

	private GameServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	// 庄家20张：打出第一张，日志写的是打出的那张，带自己的session；碰拿走手里一对；自己座位的摸牌入手
	@Test
	public void dealerDiscardAndPeng() throws Exception {
		server = StandIn.start();
		TaurusClient client = StandIn.connect(server, "fpf");
		HuNanFangPaoFa fpf = new HuNanFangPaoFa();
		fpf.seat = 1;
		fpf.session = "{user}:9701";
		HuNanFangPaoFa other = new HuNanFangPaoFa();   // a second robot keeps its own seat and session
		other.seat = 2;
		other.session = "{user}:9702";
		List<Integer> deal = Arrays.asList(107, 101, 101, 102, 103, 104, 105, 105, 106, 108, 109, 110, 201, 202, 203, 204, 205, 206, 207, 208);
		Message m = new Message();
		m.param = TObject.newFromJsonData("{\"seat\":1,\"card_list\":" + deal + "}");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured here and restored in finally, so a throw cannot leave it
		// redirected.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			fpf.cardInHead("811", m, client);
		} finally {
			System.setOut(out);
		}
		ITObject sent = server.take("611", 5000);
		assertEquals(107, (int) sent.getInt("card"));
		// No token was set, and nothing follows the comma.
		assertEquals("{user}:9701,", sent.getString("session"));
		assertTrue(printed.toString("UTF-8").contains("为庄家，需要出牌,牌为：107\n"));

		fpf.actionCard(TObject.newFromJsonData("{\"tip_list\":[{\"id\":3,\"type\":2,\"card\":105,\"opcard\":[105,105]}]}"), client);
		ITObject p = server.take("612", 5000);
		assertEquals(3, (int) p.getInt("id"));
		assertFalse(fpf.getFangPaoFaCardInhand().contains(105));
		// 20 cards less the discard and the two 105s leaves 17.
		assertEquals(17, fpf.getFangPaoFaCardInhand().size());
		m.param = TObject.newFromJsonData("{\"seat\":1,\"card\":301}");
		// Seat 1 is fpf's own seat, so the drawn card joins the hand.
		fpf.getCard("819", m);
		assertTrue(fpf.getFangPaoFaCardInhand().contains(301));
		client.killConnection();
	}
}
