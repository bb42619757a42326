package com.zenmedex.hunan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 存储手牌分析结果的数据结构
 */
public class HandAnalysis {
	// 牌的数量统计 - 记录每张牌在手牌中出现的次数
	public Map<Integer, Integer> cardCounts = new HashMap<>();

	// 存储完全组成的面子（刻子或顺子），每个List是一组完整的牌
	public List<List<Integer>> completedMelds = new ArrayList<>();

	// 存储所有对子
	public List<Integer> pairs = new ArrayList<>();

	// 存储孤立牌（除了完整面子和对子外的散牌）
	public List<Integer> isolatedCards = new ArrayList<>();

	// 牌的价值评估 - 记录每张牌对形成有效组合的价值
	public Map<Integer, Integer> cardUsefulness = new HashMap<>();

	// 按花色分组的牌 - 按花色将手牌分类存储
	public Map<Integer, List<Integer>> cardsBySuit = new HashMap<>();

	// 是否已经听牌（下一张牌即可胡牌）
	public boolean isTingPai = false;

	// 听牌集合 - 记录所有可以立即胡牌的牌
	public Set<Integer> tingCards = new HashSet<>();

	// 形成的面子数量（刻子和顺子）
	public int meldCount = 0;

	// 距离胡牌还差几步
	public int shantenCount = Integer.MAX_VALUE;

	// 对子数量
	public int pairCount = 0;

	// 是否有龙七对的潜力
	public boolean hasLongQiDuiPotential = false;

	// 已被用于形成面子的牌集合
	public Set<Integer> usedInMelds = new HashSet<>();

	// 评估牌型倾向 - 是否适合碰碰胡
	public boolean hasPengPengHu = false;

	// 已被用于形成对子的牌集合
	public Set<Integer> usedInPairs = new HashSet<>();

	// 剩余未使用的牌 - 未被用于组合的牌列表
	public List<Integer> remainingCards = new ArrayList<>();

	// 记录上一张摸到的牌
	public int lastDrawnCard = 0;
}
