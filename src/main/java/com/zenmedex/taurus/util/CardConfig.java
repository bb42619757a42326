/*
 * Defines each card combination kind as a constant with a display name and six integer settings:
 * type number, minimum run length, copies per value, minimum and maximum card count, and attached
 * card count. toString returns only the name.
 */
package com.zenmedex.taurus.util;

public enum CardConfig {
	DAN("单牌",1,1,1,1,1,0),
	DUIZI("单对子", 2, 2, 2, 2, 2,0),
	SHUNZI("顺子", 3, 5, 1, 5, 12, 0),
	LIANDUI("连对", 4, 3, 2, 6, 20,0),
	SAN_2("三带二", 7, 1, 3, 3, 5, 2),
	SAN_BU_DAI("三不带", 11, 1, 3, 3, 3, 0),
	FEIJI("飞机", 6, 2, 3, 6, 16, 2),
	FEIJI_DAI_DAN("飞机带单", 14, 2, 3, 6, 16, 1),
	FEIJI_DAI_SHUANG("飞机带双", 15, 2, 3, 6, 16, 4),
	/**
	 * SI_2 is the only constant with a negative with_card_num.
	 */
	SI_2("四带二单", 8, 1, 4, 5, 6, -1),
	SI_1DUI("四带1对", 12, 1, 4, 5, 6, 2),
	ZHA("炸弹", 9, 1, 4, 4, 4, 0),
	TYPE_ROCKET("火箭", 10, 1, 2, 2, 2, 0),
	SAN_1("三带一", 5, 1, 3, 3, 4, 1);
	
	public final int type;//牌型编号
	public final String name;//牌型名称
	public final int min_len;//最小数量
	public final int repeat_num;//重复牌数量
	public final int min_card_num;//最小牌数量
	public final int max_card_num;//最大牌数量
	public final int with_card_num;//携带牌数量
	
	/**
	 * Arguments run name, type, then the rest, unlike the field order, so SHUNZI gets type 3,
	 * min_len 5 and max_card_num 12.
	 */
	CardConfig(String name,int type, int min_len, int repeat_num, int min_card_num, int max_card_num,int with_card_num) {
		this.name = name;
		this.type = type;
		this.min_len = min_len;
		this.repeat_num = repeat_num;
		this.min_card_num = min_card_num;
		this.max_card_num = max_card_num;
		this.with_card_num = with_card_num;
	}
	
	public String toString() {
		return this.name;
	}
}
