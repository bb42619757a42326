/*
 * Holds one played combination: its CardConfig kind, lowest card, run length, and the cards both
 * as CardObj objects and as a prebuilt ITArray. toObject packs these into a TObject, so both card
 * fields must be set and describe the same cards.
 */
package com.zenmedex.taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.List;

public class CardGroup {
	
	public CardConfig config;//牌型
	
	public int min_card;//牌型里最小的一张牌
	
	public int len = 1;//几连（1，2，3 .....）
	
	public List<CardObj> card_list;//牌
	
	public ITArray card_list_mp;//牌集合mp
	/**
	 * 获取tobject
	 * @param card_size	未使用
	 * @return
	 */
	public ITObject toObject(boolean card_size){
		ITObject obj = TObject.newInstance();
		// The count comes from card_list while the cards sent come from card_list_mp.
		obj.putInt("card_size", card_list.size());//牌数量
		obj.putTArray("card_list", card_list_mp);//牌集合
		obj.putInt("type", config.type);//牌型
		obj.putInt("min_card", min_card);//牌型里最小的一张牌
		obj.putInt("len", len);//几连（1，2，3 .....）
		// Every call prints the built object to standard output.
		System.out.println("出牌牌型具体"+obj);
		return obj;
	}
	
	public String toString(){
		return "{type:"+config+" min_card:"+min_card+" len:"+len+" list:"+card_list+"}";
	}
	
}
