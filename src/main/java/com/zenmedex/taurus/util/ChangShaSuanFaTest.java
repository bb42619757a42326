/*
 * Chooses Changsha discards on top of the inherited Zhuanzhuan analysis and keeps the last ting
 * result in static fields that TinHuChi and HuNanChangSha read.
 */
package com.zenmedex.taurus.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//长沙算法测试：长沙没有红中，沿用转转的分析
public class ChangShaSuanFaTest extends ZhuanZhuanSuanFaTest {

    public static boolean isTin = false;                  // 上次出牌后是否听牌
    public static boolean isChi = false;                  // 是否吃过牌
    public static boolean isPeng = false;                 // 是否碰过牌
    public static Set<Integer> tinCards = new HashSet<>(); // 上次出牌后听的牌

    /**
     * 判断应该打出哪张牌。能打出后听牌时，选胡牌未见张数最多的一张，并记下 isTin、tinCards 和
     * TinHuChi.lastTingCount；否则按转转算法出牌。
     * @param cardInhand 手中的牌
     * @param card 相关的牌（未参与计算）
     * @param seenCounts 已见的牌及张数
     * @return 建议打出的牌
     */
    public String outCardChangSha(List<Integer> cardInhand, int card, Map<Integer, Integer> seenCounts) {
        // Keys are discards after which the hand is ting; values are the card sets scored by
        // unseenCount.
        Map<Integer, Set<Integer>> discardOptions = findDiscardToTing(cardInhand);
        isTin = !discardOptions.isEmpty();
        tinCards.clear();
        // Reset before deciding, so the non-ting path leaves tinCards empty and lastTingCount at
        // 0.
        TinHuChi.lastTingCount = 0;
        if (!isTin) {
            return outCardSuanFa(cardInhand, card);
        }

        int cardToDiscard = 0;
        // Starting below zero means the first option is taken even when its count is 0.
        int maxCount = -1;
        // Ties keep the first key in HashMap order.
        for (Map.Entry<Integer, Set<Integer>> entry : discardOptions.entrySet()) {
            int count = TinHuChi.unseenCount(entry.getValue(), seenCounts);
            // Example: options 12 -> {13, 16} and 25 -> {24}, with 13 seen twice, 16 four times
            // and 24 once, score 2 and 3, so 25 is discarded and lastTingCount becomes 3.
            if (count > maxCount) {
                maxCount = count;
                cardToDiscard = entry.getKey();
            }
        }
        tinCards.addAll(discardOptions.get(cardToDiscard));
        TinHuChi.lastTingCount = maxCount;
        System.out.println("长沙听牌打出  " + cardToDiscard + "，未见胡牌张数  " + maxCount);
        return String.valueOf(cardToDiscard);
    }
}
