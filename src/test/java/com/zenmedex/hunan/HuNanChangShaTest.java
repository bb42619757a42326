/*
 * Exercises HuNanChangSha's discard and call decisions over one GameServer and one TCP client for
 * game 9210, both shared by the whole class. Each test fills a fresh instance's hand list directly
 * and calls outCard or actionCard. It then reads the answer back from the server as a 611 carrying
 * the card or a 612 carrying qi and id. The results also land in static fields of
 * ChangShaSuanFaTest and TinHuChi, which persist between tests.
 */
package com.zenmedex.hunan;

import static org.junit.Assert.*;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.zenmedex.StandIn;
import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.util.ChangShaSuanFaTest;
import com.zenmedex.taurus.util.TinHuChi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

public class HuNanChangShaTest {
	static GameServer gs;
	static TaurusClient client;

	@BeforeClass
	public static void start() throws Exception {
		gs = StandIn.start();
		client = StandIn.connect(gs, "9210");
	}

	@AfterClass
	public static void stop() {
		client.killConnection();
		gs.stop();
	}

	/**
	 * Puts the cards in a one-entry map under key 9211, the shape outCard takes for each kind of
	 * seen card.
	 */
	static Map<Integer, List<Integer>> map(Integer... cards) {
		Map<Integer, List<Integer>> m = new HashMap<>();
		m.put(9211, Arrays.asList(cards));
		return m;
	}

	// 能听牌时打出听牌的一张，记下未见的胡牌张数（自己手牌加五种已见的牌）；不能听时清掉上次的听牌
	@Test
	public void discardTowardsTingByUnseenCopies() {
		HuNanChangSha cs = new HuNanChangSha();
		List<Integer> hand = cs.getChangShaCardInhand();
		// Five pairs and four singles, 14 cards in all.
		hand.addAll(Arrays.asList(101, 101, 103, 103, 105, 105, 107, 107, 201, 201, 205, 209, 301, 305));
		cs.outCard(client, map(102, 102), map(202, 203, 204), map(306, 306, 306), map(108, 108, 108, 108), map(109));
		int card = gs.take("611", 5000).getInt("card");
		// 打掉对子只剩四对不听
		assertTrue(Arrays.asList(205, 209, 301, 305).contains(card));
		assertTrue(ChangShaSuanFaTest.isTin);
		assertEquals(27, ChangShaSuanFaTest.tinCards.size());
		// 108 less the 14 cards in hand less the 13 cards in the five maps (2+3+3+4+1) leaves 81.
		assertEquals(108 - 14 - 13, TinHuChi.lastTingCount);
		// The discard moves from the hand to the list of played cards, so the hand drops from 14
		// to 13.
		assertEquals(Arrays.asList(card), cs.getChuGuoCardInhand());
		assertEquals(13, hand.size());

		hand.clear();
		hand.addAll(Arrays.asList(101, 102, 104, 107, 109, 202, 205, 208, 301, 303, 306, 309, 309, 309));
		cs.outCard(client, map(), map(), map(), map(), map());
		card = gs.take("611", 5000).getInt("card");
		// 309 is held three times, so this check also rules out a 309 as the discard.
		assertFalse(hand.contains(card));
		assertFalse(ChangShaSuanFaTest.isTin);
		assertTrue(ChangShaSuanFaTest.tinCards.isEmpty());
		assertEquals(0, TinHuChi.lastTingCount);
	}

	static ITObject tip(HuNanChangSha cs, String tip) {
		cs.actionCard(TObject.newFromJsonData("{\"tip_list\":[" + tip + "]}"), client);
		return gs.take("612", 5000);
	}

	/**
	 * An accepted tip is answered with qi 0 and the tip's id, a declined one with qi 1 and id 0.
	 */
	static void assertAnswer(ITObject p, int qi, int id) {
		assertEquals(qi, (int) p.getInt("qi"));
		assertEquals(id, (int) p.getInt("id"));
	}

	// 吃：吃后能听且未见胡牌张数多于上次才吃（95 张，等于上次不吃）
	@Test
	public void chiOnlyWhenMoreUnseenThanLast() {
		HuNanChangSha cs = new HuNanChangSha();
		List<Integer> hand = cs.getChangShaCardInhand();
		hand.addAll(Arrays.asList(101, 101, 103, 103, 105, 105, 107, 107, 201, 201, 204, 205, 309));
		String chi = "{\"id\":3,\"type\":1,\"card\":206,\"opcard\":[204,205]}";
		TinHuChi.lastTingCount = 95;
		assertAnswer(tip(cs, chi), 1, 0);
		assertEquals(13, hand.size());
		assertFalse(TinHuChi.isMoreThanLast);

		// One below the count the chi would give, so this time the chi is taken and 204 and 205
		// leave the hand.
		TinHuChi.lastTingCount = 94;
		assertAnswer(tip(cs, chi), 0, 3);
		assertEquals(Arrays.asList(101, 101, 103, 103, 105, 105, 107, 107, 201, 201, 309), hand);
		assertEquals(Arrays.asList(Arrays.asList(204, 205, 206)), cs.getchowGroup());
		assertTrue(TinHuChi.isMoreThanLast);
		assertTrue(ChangShaSuanFaTest.isChi);
	}

	// 杠、碰按分析决定，顺子中间的对子不碰，胡总是要
	@Test
	public void pengGangHu() {
		HuNanChangSha cs = new HuNanChangSha();
		List<Integer> hand = cs.getChangShaCardInhand();
		hand.addAll(Arrays.asList(101, 101, 104, 107, 203, 204, 204, 205, 301, 301, 301, 307, 309));
		assertAnswer(tip(cs, "{\"id\":1,\"type\":3,\"card\":301,\"opcard\":[301]}"), 0, 1);
		assertAnswer(tip(cs, "{\"id\":2,\"type\":2,\"card\":204,\"opcard\":[204]}"), 1, 0);
		assertAnswer(tip(cs, "{\"id\":4,\"type\":2,\"card\":101,\"opcard\":[101]}"), 0, 4);
		assertAnswer(tip(cs, "{\"id\":5,\"type\":5,\"card\":204,\"opcard\":[204]}"), 0, 5);
		assertAnswer(tip(cs, "{\"id\":6,\"type\":6,\"card\":307,\"opcard\":[307]}"), 0, 6);
		// 13 cards less two 101s, three 301s and one 204 leaves 7; 307 stays in hand although its
		// tip was accepted.
		assertEquals(Arrays.asList(104, 107, 203, 204, 205, 307, 309), hand);
		assertEquals(Arrays.asList(Arrays.asList(101, 101, 101)), cs.getpongGroup());
		assertTrue(ChangShaSuanFaTest.isPeng);
	}
}
