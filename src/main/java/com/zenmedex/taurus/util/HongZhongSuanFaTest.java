/*
 * Turns the inherited analyzeHand result into a com.zenmedex.hunan.HandAnalysis, adding the
 * remaining cards, the last drawn card and a peng-peng-hu flag, then prints every field.
 */
package com.zenmedex.taurus.util;

import java.util.List;

//红中算法：与转转相同的分析，红中 = 412
public class HongZhongSuanFaTest extends ZhuanZhuanSuanFaTest {

    // 最近摸到的牌
    public int drawnCards = 0;

    /**
     * 分离手牌：按牌和花色计数，找出刻子、顺子、对子和孤张
     * @param handCards 手中的牌（不修改）
     * @return 手牌分析结果
     */
    public com.zenmedex.hunan.HandAnalysis separateAndAnalyzeHand(List<Integer> handCards) {
        HandAnalysis analysis = analyzeHand(handCards);
        com.zenmedex.hunan.HandAnalysis result = new com.zenmedex.hunan.HandAnalysis();
        // The analysis' collections are assigned, not copied, so both results share them.
        result.cardCounts = analysis.cardCounts;
        result.cardsBySuit = analysis.cardsBySuit;
        result.completedMelds = analysis.completedMelds;
        result.pairs = analysis.pairs;
        result.isolatedCards = analysis.isolatedCards;
        // 剩余牌：孤张加上不参与组合的红中
        result.remainingCards.addAll(analysis.isolatedCards);
        // Example: isolated [11, 29] and zhuanZhuanCount 1 give remaining cards [11, 29,
        // HONG_ZHONG].
        for (int i = 0; i < analysis.zhuanZhuanCount; i++) {
            result.remainingCards.add(HONG_ZHONG);
        }
        result.meldCount = analysis.meldCount;
        result.pairCount = analysis.pairCount;
        // drawnCards is the public field set by the caller; it is 0 until then.
        result.lastDrawnCard = drawnCards;
        result.hasLongQiDuiPotential = analysis.hasLongQiDuiPotential;
        // 碰碰胡潜力：没有顺子，刻子和对子合计至少5组
        boolean allTriplets = true;
        for (List<Integer> meld : analysis.completedMelds) {
            // A meld counts as a triplet when its first two cards match; a run such as [11, 12,
            // 13] clears the flag.
            if (!meld.get(0).equals(meld.get(1))) {
                allTriplets = false;
            }
        }
        // Three triplets and two pairs make 5 and set the flag; with no melds at all, allTriplets
        // stays true, so five pairs alone also qualify.
        result.hasPengPengHu = allTriplets && analysis.meldCount + analysis.pairCount >= 5;

        System.out.println("机器人 分离手牌  "+handCards);
        System.out.println(" 每张牌的数量  "+result.cardCounts);
        System.out.println("机器人 按花色分组的手牌"+result.cardsBySuit);
        System.out.println("机器人 已完成的刻子、顺子  "+result.completedMelds);
        System.out.println("机器人 对子  "+result.pairs);
        System.out.println("机器人 孤张牌  "+result.isolatedCards);
        System.out.println("机器人 剩余牌  "+result.remainingCards);
        System.out.println("机器人 面子数量  "+result.meldCount+"  对子数量  "+result.pairCount);
        System.out.println("机器人 上一张摸到的牌  "+result.lastDrawnCard);
        System.out.println("机器人 七对子潜力  "+result.hasLongQiDuiPotential+"  碰碰胡潜力  "+result.hasPengPengHu);
        return result;
    }
}
