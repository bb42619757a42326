/*
 * Scores ting hands by how many winning cards are still unseen and uses that score to decide
 * whether to chow.
 */
package com.zenmedex.taurus.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

//听胡吃：吃牌后能不能听更多的牌
public class TinHuChi {

    public static int lastTingCount = 0;          // 上次听牌时胡牌未见的张数
    public static boolean isMoreThanLast = false; // 吃后胡牌未见的张数是否多于上次

    /**
     * 胡牌未见的张数：每种牌四张减去已见的
     */
    public static int unseenCount(Set<Integer> cards, Map<Integer, Integer> seenCounts) {
        // Example: cards {13, 16} with 13 seen twice and 16 unseen give 2 + 4 = 6.
        int count = 0;
        for (int card : cards) {
            count += 4 - seenCounts.getOrDefault(card, 0);
        }
        return count;
    }

    /**
     * 判断是否应该吃牌：用手中 opcard1、opcard2 吃 card 后，打出剩下的一张牌能听牌，且胡牌未见的
     * 张数多于 lastTingCount 时才吃
     * @param currentHand 当前手牌（不含要吃的牌）
     * @return 是否应该吃牌，同时记在 isMoreThanLast
     */
    public static boolean shouldChi(ChangShaSuanFaTest suanFa, List<Integer> currentHand, int card, int opcard1, int opcard2, Map<Integer, Integer> seenCounts) {
        List<Integer> restHand = new ArrayList<>(currentHand);
        // One copy of each opcard is removed by value, so hand [12, 13, 13] with opcards 12 and 13
        // leaves [13].
        restHand.remove(Integer.valueOf(opcard1));
        restHand.remove(Integer.valueOf(opcard2));

        // 吃进的牌和手牌一起分析，打出的牌只能是吃剩的手牌
        List<Integer> newHand = new ArrayList<>(currentHand);
        // newHand still holds both opcards, so a suggested discard may be one of them; the
        // contains check keeps only discards left after the chow.
        newHand.add(card);
        // Reset on every call, so a stale true from the last check cannot leak into this one.
        isMoreThanLast = false;
        for (Map.Entry<Integer, Set<Integer>> entry : suanFa.findDiscardToTing(newHand).entrySet()) {
            // Any single qualifying discard sets the flag; the loop checks every option without
            // stopping early.
            if (restHand.contains(entry.getKey()) && unseenCount(entry.getValue(), seenCounts) > lastTingCount) {
                isMoreThanLast = true;
            }
        }
        System.out.println("吃 " + card + " 后胡牌未见张数多于上次  " + isMoreThanLast);
        return isMoreThanLast;
    }
}
