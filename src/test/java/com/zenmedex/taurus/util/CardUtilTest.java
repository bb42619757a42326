/*
 * Tests CardUtil's card checks and the type numbers of CardConfig hand types, using hands built
 * from card codes.
 */
package com.zenmedex.taurus.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CardUtilTest {

	/**
	 * Wraps each code in a CardObj, keeping order and duplicates.
	 */
	private static List<CardObj> cards(int... codes) {
		List<CardObj> list = new ArrayList<>();
		for (int c : codes) {
			list.add(new CardObj(c));
		}
		return list;
	}

	// 精确：三张3不算两张
	@Test
	public void checkCardCountsExactly() {
		assertFalse(CardUtil.checkCard(3, cards(103, 203, 303), 2));
		assertTrue(CardUtil.checkCard(3, cards(103, 203, 105), 2));
	}

	// 每种牌型编号不同（炸弹不与四带二单同号）
	@Test
	public void handTypesHaveDistinctNumbers() {
		// Equal counts mean no two CardConfig constants share a type value.
		assertEquals(CardConfig.values().length, Arrays.stream(CardConfig.values()).map(c -> c.type).distinct().count());
	}

	// 没有5时，33 44 和 66 77 两段对子不成4连对
	@Test
	public void fourDuiNeedsEventCard() {
		assertFalse(CardUtil.checkFourDui(5, cards(103, 203, 104, 204, 106, 206, 107, 207)));
		// The second hand holds a 105, and it is accepted.
		assertTrue(CardUtil.checkFourDui(5, cards(105, 106, 206, 107, 207, 108, 208)));
	}
}
