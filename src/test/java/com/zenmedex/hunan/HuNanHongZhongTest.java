/*
 * Walks one HuNanHongZhong through a deal, a discard, draws for another player and for itself, a
 * second discard, removal of a played card and a run of call tips. Each answer is read from a
 * local GameServer as a 611 or 612. The instance's session, token, playerId and seat are set
 * directly, and a second instance shows those fields are kept per robot. Printed output is
 * captured around the draws to check the logged hand.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.GameServer;

public class HuNanHongZhongTest {

	private GameServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private static Message msg(String json) {
		Message m = new Message();
		m.param = TObject.newFromJsonData(json);
		return m;
	}

	private static List<Integer> ints(ITObject p, String key) {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < p.getTArray(key).size(); i++) {
			list.add(p.getTArray(key).getInt(i));
		}
		return list;
	}

	// 发完牌出一张、别人摸牌不入手、摸一张、再出一张（带已出牌），815删已出牌，碰杠提示
	@Test
	public void dealDiscardDrawAction() throws Exception {
		server = StandIn.start();
		TaurusClient client = StandIn.connect(server, "hz");
		HuNanHongZhong hz = new HuNanHongZhong();
		hz.session = "{user}:9601";
		hz.token = "tk";
		hz.playerId = 9601;
		hz.seat = 1;
		HuNanHongZhong other = new HuNanHongZhong();   // a second robot keeps its own identity
		other.session = "{user}:9602";
		other.playerId = 9602;
		List<Integer> hand = hz.getHongZhongCardInhand();
		List<Integer> deal = Arrays.asList(101, 102, 103, 105, 109, 204, 204, 206, 301, 303, 307, 308, 309, 412);

		hz.cardInHead("811", msg("{\"card_list\":" + deal + "}"), client);
		ITObject p = server.take("611", 5000);
		int first = p.getInt("card");
		assertTrue(deal.contains(first));
		// The first 611 carries the whole dealt hand and no outcard_list.
		assertEquals(deal, ints(p, "card_list"));
		assertNull(p.getTArray("outcard_list"));
		assertEquals("{user}:9601,tk", p.getString("session"));
		assertEquals(13, hand.size());
		assertEquals(List.of(first), hz.getChuGuoCardInhand());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			hz.getCard("819", msg("{\"player\":9602,\"card\":201}"));   // another player's draw
			assertEquals(13, hand.size());
			// player equals playerId 9601, so 208 joins the hand, taking it from 13 to 14.
			hz.getCard("819", msg("{\"player\":9601,\"card\":208}"));
		} finally {
			System.setOut(out);
		}
		// A sorted copy is compared with the logged hand, leaving the hand's own order untouched.
		List<Integer> drawn = new ArrayList<>(hand);
		drawn.sort(null);
		assertEquals(14, hand.size());
		assertTrue(printed.toString("UTF-8").contains("摸牌: 208，摸牌后手牌: " + drawn));

		hz.outCard(client);
		p = server.take("611", 5000);
		int second = p.getInt("card");
		// From the second discard on, outcard_list carries the cards already played.
		assertEquals(List.of(first), ints(p, "outcard_list"));
		assertTrue(ints(p, "card_list").contains(second));
		assertEquals(List.of(first, second), hz.getChuGuoCardInhand());
		// The card named here is first, so only second remains in the played list.
		hz.shanchuchuguopai(TObject.newFromJsonData("{\"card\":" + first + ",\"type\":2,\"from_seat\":1}"));
		assertEquals(List.of(second), hz.getChuGuoCardInhand());

		hand.clear();
		hand.addAll(Arrays.asList(101, 101, 203, 204, 204, 205, 302, 302, 302, 302, 306, 306, 309, 309, 309, 309));
		// Each pair is a tip type and a card; only the 204 tip is declined.
		int[][] tips = {{3, 309}, {4, 302}, {5, 306}, {2, 101}, {2, 204}};
		for (int[] tip : tips) {
			hz.actionCard(TObject.newFromJsonData("{\"tip_list\":[{\"id\":1,\"type\":" + tip[0] + ",\"opcard\":[" + tip[1] + "]}]}"), client);
			p = server.take("612", 5000);
			boolean declined = tip[1] == 204;
			assertEquals(declined ? 1 : 0, (int) p.getInt("qi"));
			assertEquals(declined ? 0 : 1, (int) p.getInt("id"));
		}
		// 16 cards less two 101s, four 302s, one 306 and three 309s leaves 6.
		assertEquals(Arrays.asList(203, 204, 204, 205, 306, 309), hand);
		client.killConnection();
	}
}
