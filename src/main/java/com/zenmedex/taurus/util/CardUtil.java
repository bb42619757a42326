/*
 * Static helpers that convert between CardObj lists and ITArray, count, group and look up cards,
 * test hands for runs and sets around a given value, and remove cards. Most lookups match on
 * cardMod, the value part; getCard1 and removeCard match the full card code. The pattern checks
 * build on checkGoodCard, walking outward from eventCard one value at a time and stopping each
 * direction at its first gap.
 */
package com.zenmedex.taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardUtil {

	/**
	 * 找到列表中的最大值（会按牌值降序排序传入的列表）
	 * @param handCards
	 * @return
	 */
	public static CardObj findMaxSingleCard(final List<CardObj> handCards) {
		if (null == handCards || handCards.isEmpty()) return null;
		// Sorts the caller's list in place, highest value first, so its order changes as a side
		// effect.
		handCards.sort(((c1, c2) -> c2.cardMod - c1.cardMod));
		return handCards.get(0);
	}


	/**
	 * 将list转成tArray
	 * @param list
	 * @return
	 */
	public static final ITArray toTArray(List<CardObj> list){
		ITArray result = new TArray();
		for(CardObj card : list){
			result.addInt(card.card);
		}
		return result;
	}
	/**
	 * Wraps a single card's full code in a one-element array.
	 */
	public static final ITArray toTArray1(CardObj list){
		ITArray result = new TArray();
		result.addInt(list.card);
		return result;
	}
	
	/**
	 * 把麻将牌组转化为tArray
	 * @param list
	 * @return
	 */
	public static final ITArray maJiangToTArray(List<Integer> list){
		ITArray result = new TArray();
		for(Integer integer : list){
			result.addInt(integer);
		}
		return result;
	}
	
	
	/**
	 * 在集合中查找是否有指定的牌
	 * 返回找出的牌，没有就为空
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final CardObj getCard(int eventCard,List<CardObj> cardList){
		// eventCard is compared with cardMod, so it must be a value such as 7, not a full code;
		// the first match in list order wins.
		for (CardObj card : cardList) {
			if(card.cardMod == eventCard){
				return card;
			}
		}
		return null;
	}
	
	/**
	 * 在集合中查找是否有指定的牌
	 * 返回找出的牌，没有就为空
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final CardObj getCard1(int eventCard,List<CardObj> cardList){
		// Unlike getCard this needs the exact full code, so 305 does not match 105.
		for (CardObj card : cardList) {
			if(card.card == eventCard){
				return card;
			}
		}
		return null;
	}
	
	/**
	 * 在集合中查找是否有num个指定的牌
	 * (精确)
	 * @param eventCard
	 * @param cardList
	 * @param num
	 * @return
	 */
	public static final boolean checkCard(int eventCard,List<CardObj> cardList,int num){
		int result = 0;
		for (CardObj card : cardList) {
			if(card.cardMod == eventCard){
				result++;
			}
		}
		// True only when exactly num copies are held.
		return result == num;
	}
	
	/**
	 * 在集合中查找是否有num个指定的牌
	 * (模糊)
	 * @param eventCard
	 * @param cardList
	 * @param num
	 * @return
	 */
	public static final boolean checkGoodCard(int eventCard,List<CardObj> cardList,int num){
		int result = 0;
		for (CardObj card : cardList) {
			if(card.cardMod == eventCard){
				result++;
				// Returns as soon as num copies are seen; with num 0 a true result still needs at
				// least one match.
				if(result >= num){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断集合中是否有一种顺
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final boolean checkShunZi(int eventCard,List<CardObj> cardList){
		// eventCard itself is never looked up; only its neighbours are counted, up to five each
		// side.
		int result = 0;
		if(checkGoodCard(eventCard+1, cardList, 1)){
			result++;
			if(checkGoodCard(eventCard+2, cardList, 1)){
				result++;
				if(checkGoodCard(eventCard+3, cardList, 1)){
					result++;
					if(checkGoodCard(eventCard+4, cardList, 1)){
						result++;
						if(checkGoodCard(eventCard+5, cardList, 1)){
							result++;
						}
					}
				}
			}
		}
		if(checkGoodCard(eventCard-1, cardList, 1)){
			result++;
			if(checkGoodCard(eventCard-2, cardList, 1)){
				result++;
				if(checkGoodCard(eventCard-3, cardList, 1)){
					result++;
					if(checkGoodCard(eventCard-4, cardList, 1)){
						result++;
						if(checkGoodCard(eventCard-5, cardList, 1)){
							result++;
						}
					}
				}
			}
		}
		// Four neighbours plus eventCard make a run of five: for eventCard 7 with 5, 6, 8 and 9
		// held, each side adds 2, giving 4.
		if(result >= 4){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断集合中是否有一种七张的顺
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final boolean checkSevenShunzi(int eventCard,List<CardObj> cardList){
		// Same outward walk as checkShunZi but up to seven values each side.
		int result = 0;
		if(checkGoodCard(eventCard+1, cardList, 1)){
			result++;
			if(checkGoodCard(eventCard+2, cardList, 1)){
				result++;
				if(checkGoodCard(eventCard+3, cardList, 1)){
					result++;
					if(checkGoodCard(eventCard+4, cardList, 1)){
						result++;
						if(checkGoodCard(eventCard+5, cardList, 1)){
							result++;
							if(checkGoodCard(eventCard+6, cardList, 1)){
								result++;
								if(checkGoodCard(eventCard+7, cardList, 1)){
									result++;								
								}
							}
						}
					}
				}
			}
		}
		if(checkGoodCard(eventCard-1, cardList, 1)){
			result++;
			if(checkGoodCard(eventCard-2, cardList, 1)){
				result++;
				if(checkGoodCard(eventCard-3, cardList, 1)){
					result++;
					if(checkGoodCard(eventCard-4, cardList, 1)){
						result++;
						if(checkGoodCard(eventCard-5, cardList, 1)){
							result++;
							if(checkGoodCard(eventCard-6, cardList, 1)){
								result++;
								if(checkGoodCard(eventCard-7, cardList, 1)){
									result++;								
								}
							}
						}
					}
				}
			}
		}
		// Six neighbours plus eventCard make a run of seven, split in any way between the two
		// sides.
		if(result >= 6){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断集合中是否有飞机
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final boolean checkFenJi(int eventCard,List<CardObj> cardList){
		int result = 0;
		// Without two copies of eventCard the result stays 0 and the check fails.
		if(checkGoodCard(eventCard, cardList, 2)){
			result++;
			if(checkGoodCard(eventCard+1, cardList, 3)){
				result++;
			}
			if(checkGoodCard(eventCard-1, cardList, 3)){
				result++;
			}
		}
		// Two copies of eventCard plus three of either neighbour reach 2: two 9s and three 10s
		// pass, two 9s and two 10s do not.
		if(result >= 2){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断集合中是否有4连对
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final boolean checkFourDui(int eventCard,List<CardObj> cardList){
		int result = 0;
		// eventCard needs only one copy while neighbours need pairs. One 5 with pairs of 6, 7 and
		// 8 gives 4; without eventCard no neighbour counts.
		if(!checkGoodCard(eventCard, cardList, 1)){
			return false;
		}
		result++;
		if(checkGoodCard(eventCard + 1, cardList, 2)){
			result++;
			if(checkGoodCard(eventCard+2, cardList, 2)){
				result++;
				if(checkGoodCard(eventCard+3, cardList, 2)){
					result++;
					if(checkGoodCard(eventCard+4, cardList, 2)){
						result++;
					}
				}
			}
		}
		if(checkGoodCard(eventCard-1, cardList, 2)){
			result++;
			if(checkGoodCard(eventCard-2, cardList, 2)){
				result++;
				if(checkGoodCard(eventCard-3, cardList, 2)){
					result++;
					if(checkGoodCard(eventCard-4, cardList, 2)){
						result++;
					}
				}
			}
		}
		// Both sides add up, so one 5 with pairs of 4, 6 and 7 also reaches 4.
		if(result >= 4){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断集合中是否有一种q牌
	 * @param eventCard
	 * @param cardList
	 * @return
	 */
	public static final boolean checkQPai(int eventCard,List<CardObj> cardList){
		int result = 0;
		// When eventCard is below 12 the result stays 0 and the check fails whatever the hand
		// holds.
		if(eventCard >= 12){
			result++;
			for (CardObj card : cardList) {
				if(card.cardMod >= 12){
					result++;
				}
			}
		}
		// eventCard counts once, so four held cards with value 12 or more suffice, and repeated
		// values each count.
		if(result >= 5){
			return true;
		}
		return false;
	}
	
	
	/**
	 * 将tArray转成list
	 * @param list
	 * @return
	 */
	public static final List<CardObj> toList(ITArray list){
		List<CardObj> tem = new ArrayList<CardObj>();
		for (int i = 0; i < list.size(); i++) {
			// Each int becomes a new CardObj, which derives cardMod from it.
			tem.add(new CardObj(list.getInt(i)));
		}
		return tem;
	}
	
	/**
	 * 获取牌数量统计
	 * @param cardList
	 * @return
	 */
	public static final Map<Integer,Integer> getCardNumMap(List<CardObj> cardList){
		// Maps each value to how many cards of it the list holds; cards 105, 305 and 207 give
		// {5=2, 7=1}.
		Map<Integer,Integer> result = new HashMap<Integer,Integer>();
		for (CardObj card : cardList) {
			if(!(result.containsKey(card.cardMod))){
				result.put(card.cardMod, 1);
			}else{
				int num = result.get(card.cardMod);
				result.put(card.cardMod, num+1);
			}
		}
		return result;
	}
	/**
	 * 获取牌数量统计
	 * @param cardList
	 * @return
	 */
	public static final void getCardNumMap(Map<Integer,Integer> result,List<CardObj> cardList){
		// Clears and refills the caller's map instead of allocating one, so no earlier counts
		// carry over.
		result.clear();
		for (CardObj card : cardList) {
			if(!(result.containsKey(card.cardMod))){
				result.put(card.cardMod, 1);
			}else{
				int num = result.get(card.cardMod);
				result.put(card.cardMod, num+1);
			}
		}
	}
	/**
	 * 获取牌数量统计
	 * @param cardList
	 * @return
	 */
	public static final void getCardNumMap(Map<Integer,Integer> result,List<CardObj> cardList,CardObj tempCard){
		// Clears the map, then seeds tempCard's value with 1 before counting the list, so tempCard
		// counts as one extra card.
		result.clear();
		
		// With tempCard 305 and a list holding one 105, value 5 ends at 2.
		result.put(tempCard.cardMod, 1);
		
		for (CardObj card : cardList) {
			if(!(result.containsKey(card.cardMod))){
				result.put(card.cardMod, 1);
			}else{
				int num = result.get(card.cardMod);
				result.put(card.cardMod, num+1);
			}
		}
	}
	
	
	/**
	 * 按牌值分组获取牌列表
	 * @param cardList
	 * @return
	 */
	public static final Map<Integer,List<CardObj>> getCardListMap(List<CardObj> cardList){
		// Groups the same CardObj objects by value, keeping list order within each group.
		Map<Integer,List<CardObj>> result = new HashMap<Integer,List<CardObj>>();
		for (CardObj card : cardList) {
			if(!(result.containsKey(card.cardMod))){
				List<CardObj> list = new ArrayList<CardObj>();
				list.add(card);
				result.put(card.cardMod, list);
			}else{
				List<CardObj> list = result.get(card.cardMod);
				list.add(card);
			}
		}
		return result;
	}

	public static void removeCard(List<CardObj> cardList, List<CardObj> cards) {
		// Each entry in cards removes at most one card with the same full code; entries with no
		// match are skipped.
		for (int i = 0; i < cards.size(); i++) {
			for (int j = 0; j < cardList.size(); j++) {
				if(cardList.get(j).card == cards.get(i).card) {
					cardList.remove(j);
					// Stopping here keeps j from reading the shifted list after the removal and
					// takes only one copy per entry: removing [105] from [105, 105, 203] leaves
					// [105, 203].
					break;
				}
			}
		}
	}

	public static void removeCard1(List<Integer> cardList, int card, int count) {
		int curCount = 0;
		// Removes up to count entries equal to card, scanning from the front; count 0 returns
		// before any removal, and a negative count is never reached, so every copy goes.
		for (int i = 0; i < cardList.size(); i++) {
			if (count == curCount)
				return;

			if (cardList.get(i) == card) {
				cardList.remove(i);
				// Stepping back after a removal makes the next loop pass read the element that
				// shifted into index i.
				i--;
				++curCount;
			}
		}
	}
}
