/*
 * Tests HongZhongSuanFaTest's hand analysis, shanten count, search for discards that lead to a
 * listening hand, and discard choice, all on fixed hands.
 */
package com.zenmedex.taurus.util;

import static org.junit.Assert.*;

import com.zenmedex.hunan.HandAnalysis;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class HongZhongSuanFaTestTest {

	private final HongZhongSuanFaTest suanFa = new HongZhongSuanFaTest();

	@Test
	public void separateAndAnalyzeHand() {
		// Set before analysis; it comes back as lastDrawnCard.
		suanFa.drawnCards = 109;
		HandAnalysis a = suanFa.separateAndAnalyzeHand(Arrays.asList(101, 101, 101, 109, 203, 204, 205, 307, 307, 412, 412));
		// The 412 pair is left out of the counts and the suit groups but kept in remainingCards
		// with the isolated 109; the groups key each card by its code divided by 100.
		assertEquals(Map.of(101, 3, 109, 1, 203, 1, 204, 1, 205, 1, 307, 2), a.cardCounts);
		assertEquals(Map.of(1, List.of(101, 101, 101, 109), 2, List.of(203, 204, 205), 3, List.of(307, 307)), a.cardsBySuit);
		assertEquals(List.of(List.of(101, 101, 101), List.of(203, 204, 205)), a.completedMelds);
		assertEquals(List.of(307), a.pairs);
		assertEquals(List.of(109), a.isolatedCards);
		assertEquals(List.of(109, 412, 412), a.remainingCards);
		assertEquals(2, a.meldCount);
		assertEquals(1, a.pairCount);
		assertEquals(109, a.lastDrawnCard);
		assertTrue(a.hasLongQiDuiPotential);
		assertFalse(a.hasPengPengHu);

		// Two triplets and three pairs: the pairs come back in order, and the hand counts as
		// pengpenghu but not as longqidui.
		a = suanFa.separateAndAnalyzeHand(Arrays.asList(101, 101, 101, 109, 202, 202, 202, 303, 303, 305, 305, 307, 307));
		assertEquals(List.of(303, 305, 307), a.pairs);
		assertFalse(a.hasLongQiDuiPotential);
		assertTrue(a.hasPengPengHu);
	}

	// 红中只计一次：11张（含1红中）、3面子，向听0
	@Test
	public void redCenterCountedOnceInShanten() {
		assertEquals(0, suanFa.analyzeHand(Arrays.asList(101, 101, 101, 109, 203, 204, 205, 306, 307, 308, 412)).shantenCount);
	}

	// 四张105：刻子只取三张，第四张与106、107成顺子
	@Test
	public void fourthCopyJoinsSequence() {
		Map<Integer, Set<Integer>> ting = suanFa.findDiscardToTing(Arrays.asList(105, 105, 105, 105, 106, 107, 109, 203, 204, 205, 306));
		// Only discarding 109 or 306 leaves a listening hand.
		assertEquals(Set.of(109, 306), ting.keySet());
	}

	// 打出后剩13张（4面子+单张）即听牌；未听时先打孤张，不拆成顺
	@Test
	public void tingAfterDiscardLeavesOneOverMelds() {
		Map<Integer, Set<Integer>> ting = suanFa.findDiscardToTing(Arrays.asList(101, 102, 103, 104, 105, 106, 107, 108, 109, 201, 202, 203, 205, 209));
		assertEquals(Set.of(205, 209), ting.keySet());
		String out = suanFa.outCardSuanFa(Arrays.asList(101, 102, 103, 204, 205, 206, 307, 308, 309, 209, 301), 0);
		// Both 209 and 301 stand alone in this hand, so either is an accepted choice.
		assertTrue(out, out.equals("209") || out.equals("301"));
	}
}
