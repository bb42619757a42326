/*
 * Wraps a card code and keeps card % 100 as cardMod; ordering uses only cardMod, so 305 and 105
 * compare equal.
 */
package com.zenmedex.taurus.util;

public class CardObj implements Comparable<CardObj> {
	
	public int card;//牌编号（花色+数字）
	
	public int cardMod;//牌数字 取余
	
	public CardObj(int card){
		this.card = card;
		this.cardMod = card % 100;
	}

	@Override
	public int compareTo(CardObj other) {
		
		return cardMod == other.cardMod ? 0 : cardMod < other.cardMod?-1:1;
	}
	
	public String toString(){
		
		return this.card + "";
	}

	
}
