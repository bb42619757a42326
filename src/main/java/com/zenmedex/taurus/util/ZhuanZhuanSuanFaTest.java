/*
 * Suggests a discard, a pong or a gang for a hand of integer card codes, where the code's hundreds
 * digit is the suit and its last two digits are the rank, and 412 is set apart from ranked cards.
 * analyzeHand builds a fresh HandAnalysis for every call, and each public decision method reads
 * it. Within one analysis the order is fixed: suits are split greedily into triplets, then
 * sequences, then pairs, and what is left is isolated. The shanten estimate is then taken from the
 * meld count, and the ting check uses that shanten value and the seven-pairs flag. Discard choice
 * first looks for a discard that leaves the hand in ting, and otherwise takes the lowest combined
 * score.
 */
package com.zenmedex.taurus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//转转算法测试
public class ZhuanZhuanSuanFaTest {

    // 转转牌编码：红中 = 412
    protected static final int HONG_ZHONG = 412;
    /**
     * Scoring weights for calculateSingleCardUsefulness; raising one shifts every usefulness value
     * and, through calculateDiscardPriority, the order in which cards are discarded.
     */
    private static final int WEIGHT_COMPLETED_MELD = 70;
    private static final int WEIGHT_PAIR = 60;
    private static final int WEIGHT_POTENTIAL_TRIPLET = 50;
    private static final int WEIGHT_POTENTIAL_PAIR = 40;
    private static final int WEIGHT_CLOSE_ADJACENT = 60;
    private static final int WEIGHT_FAR_ADJACENT = 25;
    private static final int WEIGHT_MIDDLE_RANK = 25;
    private static final int PENALTY_EDGE_RANK = 15;
    private static final int PENALTY_ISOLATED = 40;

    /**
     * 判断应该打出哪张牌
     * @param cardInhand 手中的牌
     * @param card 相关的牌（未参与计算）
     * @return 建议打出的牌
     */
    public String outCardSuanFa(List<Integer> cardInhand, int card) {
        // 1. 对手牌进行排序和预处理
        List<Integer> handCards = new ArrayList<>(cardInhand);
        // Sorting a copy leaves the caller's list untouched, and the per-suit lists are built in
        // ascending order; selectCardToDiscard breaks ties in this order.
        handCards.sort(Integer::compareTo);
        System.out.println("排序后机器人手牌"+handCards);


        // 2. 分析手牌结构
        HandAnalysis analysis = analyzeHand(handCards);
        // The prints below only log the analysis and do not change the result.
        System.out.println("机器人 zhuanZhuanCount 转转数量  "+analysis.zhuanZhuanCount);
        System.out.println(" 按花色分组的计数  "+analysis.cardCounts);
        System.out.println("机器人 已完成的刻子、顺子  "+analysis.completedMelds);
        System.out.println("机器人 对子  "+analysis.pairs);
        System.out.println("机器人 孤张牌  "+analysis.isolatedCards);
        System.out.println("机器人 每张牌的有用程度  "+analysis.cardUsefulness);
        System.out.println("机器人 按花色分组的手牌"+analysis.cardsBySuit);
        System.out.println("机器人 向听数  "+analysis.shantenCount);

        // 3. 计算打牌优先级
        Map<Integer, Integer> discardPriority = calculateDiscardPriority(handCards, analysis);

        // 4. 选择优先级最低的牌打出
        int cardToDiscard = selectCardToDiscard(handCards, discardPriority);

        System.out.println("最终打出牌  "+cardToDiscard);
        // The chosen code is returned as a decimal string, for example 205 becomes "205".
        return String.valueOf(cardToDiscard);
    }

    /**
     * 手牌分析结果
     */
    protected static class HandAnalysis {
        /**
         * Each 412 in the hand adds one here and goes into no other collection of the analysis.
         */
        int zhuanZhuanCount = 0;                           // 转转数量
        /**
         * A 412 is never a key; it is only tallied in zhuanZhuanCount.
         */
        Map<Integer, Integer> cardCounts = new HashMap<>(); // 每张牌的数量
        List<List<Integer>> completedMelds = new ArrayList<>(); // 已完成的刻子、顺子
        List<Integer> pairs = new ArrayList<>();            // 对子
        List<Integer> isolatedCards = new ArrayList<>();    // 孤张牌
        Map<Integer, Integer> cardUsefulness = new HashMap<>(); // 每张牌的有用程度
        /**
         * Keyed by card / 100. Pattern search works on copies, so these lists keep every non-412
         * card, and shanten, ting and usefulness all count from them.
         */
        Map<Integer, List<Integer>> cardsBySuit = new HashMap<>(); // 按花色分组的手牌

        int pairCount = 0;                                  // 对子数量
        int meldCount = 0;                                  // 面子数量
        /**
         * Stays at Integer.MAX_VALUE until calculateShantenCount runs inside analyzeHand.
         */
        int shantenCount = Integer.MAX_VALUE;               // 向听数（离听牌还差几步）
        boolean isTingPai = false;                          // 是否已听牌
        Set<Integer> tingCards = new HashSet<>();           // 可以胡牌的牌
        boolean hasLongQiDuiPotential = false;              // 是否有七对子潜力

        // 辅助字段
        Set<Integer> usedInMelds = new HashSet<>();         // 已被用于刻子/顺子的牌
        /**
         * Both sets are replaced wholesale by analyzeCardPatterns and hold distinct card values,
         * not copy counts.
         */
        Set<Integer> usedInPairs = new HashSet<>();         // 已被用于对子的牌
    }

    /**
     * 分析手牌结构
     */
    protected HandAnalysis analyzeHand(List<Integer> handCards) {
        // Every call starts from an empty analysis, so repeated calls on trial hands never share
        // state.
        HandAnalysis analysis = new HandAnalysis();

        // 统计转转数量和按花色分组
        for (int card : handCards) {
            if (card == HONG_ZHONG) {
                analysis.zhuanZhuanCount++;
            } else {
                // For example, 307 is filed under suit 3; its rank, 307 % 100 = 7, is used later.
                int suit = card / 100;
                analysis.cardCounts.put(card, analysis.cardCounts.getOrDefault(card, 0) + 1);
                analysis.cardsBySuit.computeIfAbsent(suit, k -> new ArrayList<>()).add(card);
            }
        }

        // 分析刻子和顺子
        analyzeCardPatterns(analysis);

        // 计算向听数
        calculateShantenCount(analysis);

        // 检查七对子潜力
        checkLongQiDuiPotential(analysis);

        // 检查是否听牌
        checkTingPai(analysis);

        return analysis;
    }

    /**
     * 分析牌型（刻子、对子、顺子）
     */
    private void analyzeCardPatterns(HandAnalysis analysis) {
        // These sets gather values across all suits and are only assigned to the analysis after
        // the loop.
        Set<Integer> usedInMelds = new HashSet<>();
        Set<Integer> usedInPairs = new HashSet<>();

        // 处理每个花色
        for (List<Integer> suitCards : new ArrayList<>(analysis.cardsBySuit.values())) {
            // Each helper below removes the cards it consumes from this copy, so later steps see
            // only what is left. For example, 101,101,101,102,103 yields the triplet 101 first;
            // the sequence 101-102-103 is then impossible, and 102 and 103 end up isolated.
            List<Integer> cardsCopy = new ArrayList<>(suitCards);
            cardsCopy.sort(Integer::compareTo);

            // 找刻子（三张相同）
            findTripletsOptimized(cardsCopy, analysis, usedInMelds);

            // 找顺子
            findSequencesOptimized(cardsCopy, analysis, usedInMelds);

            // 找对子
            findPairsOptimized(cardsCopy, analysis, usedInPairs);

            // 标记剩余的牌为孤张
            analysis.isolatedCards.addAll(cardsCopy);
        }

        // 更新辅助集合
        analysis.usedInMelds = usedInMelds;
        analysis.usedInPairs = usedInPairs;

        // 更新面子和对子数量
        analysis.meldCount = analysis.completedMelds.size();
        // Both counts are set before analyzeCardUsefulness runs, and calculateShantenCount and
        // checkLongQiDuiPotential rely on them.
        analysis.pairCount = analysis.pairs.size();

        // 分析每张牌的有用程度
        analyzeCardUsefulness(analysis);
    }

    /**
     * 优化的找刻子方法
     */
    private void findTripletsOptimized(List<Integer> cards, HandAnalysis analysis, Set<Integer> usedInMelds) {
        // The counts are taken once from the sorted copy and drive the threshold test below.
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : cards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }

        List<Integer> cardsToRemove = new ArrayList<>();

        for (int card : cards) {
            // The contains guard lets each value yield at most one triplet; with four copies, the
            // fourth stays for the sequence and pair steps.
            if (countMap.getOrDefault(card, 0) >= 3 && !cardsToRemove.contains(card)) {
                // 找到刻子
                List<Integer> triplet = Arrays.asList(card, card, card);
                analysis.completedMelds.add(triplet);

                // 标记要移除的牌
                cardsToRemove.add(card);
                cardsToRemove.add(card);
                cardsToRemove.add(card);

                // 更新使用情况
                usedInMelds.add(card);
                // The count is decremented so the map reflects what is left, although the guard
                // already blocks a repeat.
                countMap.put(card, countMap.get(card) - 3);
            }
        }

        // 从原列表中移除已使用的牌
        cardsToRemove.forEach(cards::remove);
    }

    /**
     * 优化的找顺子方法
     */
    private void findSequencesOptimized(List<Integer> cards, HandAnalysis analysis, Set<Integer> usedInMelds) {
        // Fewer than three cards cannot form a sequence, and this is also where the recursion
        // stops.
        if (cards.size() < 3) return;

        // 按点数分组
        Set<Integer> points = new HashSet<>();
        for (int card : cards) {
            // Only distinct ranks are kept, so duplicate copies do not break the run detection.
            points.add(card % 100);
        }
        List<Integer> sortedPoints = new ArrayList<>(points);
        Collections.sort(sortedPoints);

        // 寻找连续的3个点数
        for (int i = 0; i <= sortedPoints.size() - 3; i++) {
            int p1 = sortedPoints.get(i);
            int p2 = sortedPoints.get(i + 1);
            int p3 = sortedPoints.get(i + 2);

            if (p2 == p1 + 1 && p3 == p2 + 1) {
                // 找到连续的3个点数，构造顺子
                int suit = cards.get(0) / 100; // 同花色
                int card1 = suit * 100 + p1;
                int card2 = suit * 100 + p2;
                int card3 = suit * 100 + p3;

                // 确保这三张牌都存在
                if (cards.contains(card1) && cards.contains(card2) && cards.contains(card3)) {
                    List<Integer> sequence = Arrays.asList(card1, card2, card3);
                    analysis.completedMelds.add(sequence);

                    // 从原列表中移除
                    cards.remove(Integer.valueOf(card1));
                    cards.remove(Integer.valueOf(card2));
                    cards.remove(Integer.valueOf(card3));

                    // 更新使用情况
                    usedInMelds.add(card1);
                    usedInMelds.add(card2);
                    usedInMelds.add(card3);

                    // 递归继续寻找更多顺子
                    findSequencesOptimized(cards, analysis, usedInMelds);
                    return;
                }
            }
        }
    }

    /**
     * 优化的找对子方法
     */
    private void findPairsOptimized(List<Integer> cards, HandAnalysis analysis, Set<Integer> usedInPairs) {
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : cards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }

        List<Integer> cardsToRemove = new ArrayList<>();

        for (int card : cards) {
            // At this point no value has three or more copies unless it held six or more, so one
            // pair is recorded per value with at least two.
            if (countMap.getOrDefault(card, 0) >= 2 && !cardsToRemove.contains(card)) {
                // 找到对子
                analysis.pairs.add(card);
                usedInPairs.add(card);

                // 标记要移除的牌
                cardsToRemove.add(card);
                cardsToRemove.add(card);

                countMap.put(card, countMap.get(card) - 2);
            }
        }

        // 从原列表中移除已使用的牌
        cards.removeAll(cardsToRemove);
    }


    /**
     * 计算向听数（简化版）
     */
    private void calculateShantenCount(HandAnalysis analysis) {
        // The count includes 412 cards, although they never form melds.
        int totalCards = analysis.zhuanZhuanCount;
        for (List<Integer> cards : analysis.cardsBySuit.values()) {
            totalCards += cards.size();
        }

        // 简化的向听数计算：按总牌数估算理想面子数
        int idealMelds = totalCards / 3;
        // The estimate is totalCards / 3 ideal melds minus the found melds, floored at 0. For
        // example, 14 cards with 3 melds gives 4 - 3 = 1, and 13 cards with 5 melds gives 0. Pairs
        // do not lower it.
        analysis.shantenCount = Math.max(0, idealMelds - analysis.meldCount);
    }

    /**
     * 检查七对子潜力
     */
    private void checkLongQiDuiPotential(HandAnalysis analysis) {
        // 如果对子数量很多，有七对子潜力
        if (analysis.pairCount >= 5 || analysis.zhuanZhuanCount >= 2) {
            analysis.hasLongQiDuiPotential = true;
        }
    }

    /**
     * 检查是否听牌
     */
    private void checkTingPai(HandAnalysis analysis) {
        int totalCards = analysis.zhuanZhuanCount;
        for (List<Integer> cards : analysis.cardsBySuit.values()) {
            totalCards += cards.size();
        }

        // 听牌条件：向听数为0，或者有明确的七对子听牌形态
        boolean standardTing = (totalCards - 1) % 3 == 0 && analysis.shantenCount == 0;
        // The standard form needs 1, 4, 7, 10 or 13 cards and shanten 0. For example, 13 cards
        // with 4 melds gives shanten 0. The seven-pairs form only needs the potential flag and at
        // least 12 cards.
        boolean sevenPairsTing = analysis.hasLongQiDuiPotential && totalCards >= 12;

        analysis.isTingPai = standardTing || sevenPairsTing;

        if (analysis.isTingPai) {
            // tingCards is only filled when the hand is judged ting, so it stays empty otherwise.
            findTingCards(analysis);
        }
    }

    /**
     * 找出听哪些牌
     */
    private void findTingCards(HandAnalysis analysis) {
        // 简化处理：假设听任意未满4张的牌都可以胡
        for (int suit = 1; suit <= 3; suit++) {
            for (int rank = 1; rank <= 9; rank++) {
                int testCard = suit * 100 + rank;
                if (!analysis.cardCounts.containsKey(testCard) || analysis.cardCounts.get(testCard) < 4) {
                    analysis.tingCards.add(testCard);
                }
            }
        }
    }


    /**
     * 分析摸牌后的手牌情况
     * @param currentHand 当前手牌（不含摸到的牌）
     * @param drawnCard 摸到的牌
     * @return 是否听牌
     */
    public boolean analyzeDrawCard(List<Integer> currentHand, int drawnCard) {
        // 合并手牌和摸到的牌
        List<Integer> newHand = new ArrayList<>(currentHand);
        // The analysed hand has one more card than currentHand, so isTingPai is computed on the
        // full post-draw size.
        newHand.add(drawnCard);
        newHand.sort(Integer::compareTo);

        System.out.println("摸牌: " + drawnCard + "，摸牌后手牌: " + newHand);

        // 分析新手牌
        HandAnalysis analysis = analyzeHand(newHand);

        System.out.println("摸牌后分析结果:");
        System.out.println("- 是否听牌: " + analysis.isTingPai);
        if (analysis.isTingPai) {
            System.out.println("- 可听的牌组: " + analysis.tingCards);
        }
        System.out.println("- 转转数量: " + analysis.zhuanZhuanCount);
        System.out.println("- 已完成的面子数: " + analysis.meldCount);
        System.out.println("- 对子数量: " + analysis.pairCount);
        System.out.println("- 孤张牌: " + analysis.isolatedCards);
        System.out.println("- 向听数: " + analysis.shantenCount);

        // 统计新摸的牌在手牌中的数量
        int newCardCount = 0;
        for (int card : newHand) {
            if (card == drawnCard) {
                newCardCount++;
            }
        }
        System.out.println("- 新摸牌 " + drawnCard + " 的数量: " + newCardCount);

        // 计算新摸牌的潜力分数
        int drawnCardPotential = calculateCardPotentialScore(drawnCard, analysis);
        System.out.println("- 新摸牌的潜力分数: " + drawnCardPotential);

        // 分析打出哪张牌可以听牌
        findDiscardToTing(newHand);

        return analysis.isTingPai;
    }

    /**
     * 分析打出哪张牌可以听牌
     * @param currentHand 当前手牌
     * @return 可以打出听牌的牌及其对应的听牌组
     */
    public Map<Integer, Set<Integer>> findDiscardToTing(List<Integer> currentHand) {
        Map<Integer, Set<Integer>> discardToTingMap = new HashMap<>();

        System.out.println("\n开始分析打出哪张牌可以听牌...");

        // 确保手牌已排序
        List<Integer> handCopy = new ArrayList<>(currentHand);
        // Each trial below removes one copy from this sorted copy, so the caller's list is never
        // changed.
        handCopy.sort(Integer::compareTo);

        // 统计每张牌的数量
        Map<Integer, Integer> cardCounts = new HashMap<>();
        for (int card : handCopy) {
            cardCounts.put(card, cardCounts.getOrDefault(card, 0) + 1);
        }

        // 尝试打出每一张牌，看是否能形成听牌
        for (Map.Entry<Integer, Integer> entry : cardCounts.entrySet()) {
            int cardToDiscard = entry.getKey();

            // 转转牌不考虑打出，跳过
            if (cardToDiscard == HONG_ZHONG) {
                System.out.println("- 通常不建议打出转转: " + cardToDiscard);
                continue;
            }

            // 创建打出这张牌后的手牌
            List<Integer> tempHand = new ArrayList<>(handCopy);
            // remove(Integer) removes one copy of the value; removing by index would misread the
            // card code.
            tempHand.remove(Integer.valueOf(cardToDiscard));

            // 分析打出这张牌后是否听牌
            HandAnalysis analysis = analyzeHand(tempHand);

            // The stored set is that trial's tingCards, built by findTingCards for that reduced
            // hand.
            if (analysis.isTingPai && !analysis.tingCards.isEmpty()) {
                // 可以打出听牌的牌
                discardToTingMap.put(cardToDiscard, analysis.tingCards);
                System.out.println("- 打出牌: " + cardToDiscard + " 后可以听牌");
                System.out.println("  听的牌组: " + analysis.tingCards);
            }
        }

        if (discardToTingMap.isEmpty()) {
            System.out.println("- 当前没有可以打出后听牌的牌");
        } else {
            System.out.println("\n可打出后听牌的牌数量: " + discardToTingMap.size());
            System.out.println("建议打出的牌及其对应的听牌组:");
            for (Map.Entry<Integer, Set<Integer>> entry : discardToTingMap.entrySet()) {
                System.out.println("- 牌: " + entry.getKey() + " -> 听牌组: " + entry.getValue());
            }
        }

        return discardToTingMap;
    }

    /**
     * 计算单张牌的潜力分数
     */
    private int calculateCardPotentialScore(int card, HandAnalysis analysis) {
        // Builds an additive score that is clamped at 0. For example, in the hand 104,105,106,
        // card 105 gets +10 for one copy, +20 for both neighbours, +5 for a middle rank, and +10
        // because shanten is 0 and it is not isolated, for a total of 45.
        int score = 0;

        // 转转牌通常保留
        if (card == HONG_ZHONG) {
            // A 412 returns early with a fixed 100, since none of the rank arithmetic below
            // applies to it.
            return 100;
        }

        int suit = card / 100;
        int rank = card % 100;

        // 检查与现有牌的配合
        int cardCount = analysis.cardCounts.getOrDefault(card, 0);

        // 如果有对子或更多，提高分数
        if (cardCount >= 2) {
            // Two or more copies add 30, and three or more add another 40, so a triplet totals 70
            // from this block.
            score += 30;
            if (cardCount >= 3) {
                score += 40; // 已经有刻子
            }
        } else if (cardCount == 1) {
            // 已经有一张，看是否有发展为对子的潜力
            score += 10;
        }

        // 已是对子时加分，对子多时额外加分
        if (analysis.pairs.contains(card)) {
            score += 25;
            if (analysis.pairCount >= 5) {
                score += 15;
            }
        }

        // 检查顺子潜力
        int prevCard = suit * 100 + (rank - 1);
        int nextCard = suit * 100 + (rank + 1);

        boolean hasPrev = analysis.cardCounts.getOrDefault(prevCard, 0) > 0;
        boolean hasNext = analysis.cardCounts.getOrDefault(nextCard, 0) > 0;

        if (hasPrev && hasNext) {
            score += 20; // 中间牌，已经有前后牌
        } else if (hasPrev || hasNext) {
            score += 10; // 有一张相邻牌
        }

        // 中张牌检查隔一张的牌
        if (rank >= 3 && rank <= 7) {
            int prevPrevCard = suit * 100 + (rank - 2);
            int nextNextCard = suit * 100 + (rank + 2);
            if (analysis.cardCounts.getOrDefault(prevPrevCard, 0) > 0) {
                score += 8;
            }
            if (analysis.cardCounts.getOrDefault(nextNextCard, 0) > 0) {
                score += 8;
            }
        }

        // 中张牌（3-7）更有价值
        if (rank >= 3 && rank <= 7) {
            score += 5;
        } else if (rank == 1 || rank == 9) {
            score -= 5; // 边张牌价值较低
        }

        // 相邻牌成对或单张时的配合
        if (cardCount >= 1) {
            if (analysis.cardCounts.getOrDefault(prevCard, 0) >= 2) {
                score += 8;
            }
            if (analysis.cardCounts.getOrDefault(nextCard, 0) >= 2) {
                score += 8;
            }
            if (analysis.cardCounts.getOrDefault(prevCard, 0) == 1 && cardCount >= 2) {
                score += 5;
            }
            if (analysis.cardCounts.getOrDefault(nextCard, 0) == 1 && cardCount >= 2) {
                score += 5;
            }
        }

        // 有转转时的额外加分
        if (analysis.zhuanZhuanCount > 0) {
            if (cardCount == 1) {
                score += 10;
            }
            if (cardCount == 2) {
                score += 15;
            }
            // This adds a small bonus for middle-ish ranks missing at least one neighbour, where a
            // 412 could fill the gap.
            if (rank >= 2 && rank <= 8 && (!hasPrev || !hasNext)) {
                score += 5;
            }
        }

        // 接近听牌时，非孤张加分
        if (analysis.shantenCount <= 2 && !analysis.isolatedCards.contains(card)) {
            score += 10;
        }

        // 孤张扣分
        if (analysis.isolatedCards.contains(card)) {
            score -= 15;
        }

        return Math.max(0, score);
    }
    /**
     * 处理小花色
     */
    private void handleSmallSuit(List<Integer> suitCards, HandAnalysis analysis) {
        // 简单处理：尝试找对子
        Map<Integer, Integer> countMap = new HashMap<>();
        // Counts copies of each value so the first value with two or more copies can be taken as a
        // pair.
        for (int card : suitCards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }

        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() >= 2) {
                analysis.pairs.add(entry.getKey());
                // entry.getKey() is an Integer, so this is remove(Object) and drops one copy per
                // call; the break limits this to one pair.
                suitCards.remove(entry.getKey());
                suitCards.remove(entry.getKey());
                break;
            }
        }

        // 剩余的都是孤张
        analysis.isolatedCards.addAll(suitCards);
    }

    /**
     * 分析每张牌的有用程度
     */
    private void analyzeCardUsefulness(HandAnalysis analysis) {
        // Runs after melds, pairs and isolated cards are set, since the scoring reads all three.
        analyzeCardUsefulnessOptimized(analysis);
    }

    /**
     * 优化的牌有用性分析
     */
    private void analyzeCardUsefulnessOptimized(HandAnalysis analysis) {
        for (List<Integer> suitCards : analysis.cardsBySuit.values()) {
            // Duplicate copies overwrite the same key with an equal value, because the inputs do
            // not change between copies.
            for (int card : suitCards) {
                int usefulness = calculateSingleCardUsefulness(card, suitCards, analysis);
                analysis.cardUsefulness.put(card, usefulness);
            }
        }
    }

    /**
     * 计算单张牌的有用程度（优化版）
     */
    private int calculateSingleCardUsefulness(int card, List<Integer> sameSuitCards, HandAnalysis analysis) {
        // Builds a sum that is clamped to at least 1. For card 105 in the suit list 104,105,106:
        // +70 for being in a meld, +15 for one copy, +60 from sequence patterns, +120 from both
        // close neighbours and +25 for a middle rank, giving 290.
        int usefulness = 0;
        int rank = card % 100;

        // 1. 已完成面子，最高分
        for (List<Integer> meld : analysis.completedMelds) {
            if (meld.contains(card)) {
                usefulness += WEIGHT_COMPLETED_MELD;
                break;
            }
        }

        // 2. 对子状态
        if (analysis.pairs.contains(card)) {
            usefulness += WEIGHT_PAIR;
        }

        // 3. 刻子潜力（完整计算）
        // 对于刻子潜力，使用原始列表进行计算
        int sameCardCount = Collections.frequency(sameSuitCards, card);
        if (sameCardCount >= 2) {
            usefulness += WEIGHT_POTENTIAL_TRIPLET;
        } else if (sameCardCount == 1) {
            usefulness += 15;
        }

        // 4. 顺子潜力优化
        usefulness += checkSequencePotential(card, sameSuitCards);

        // 5. 邻居关系优化
        usefulness += checkAdjacentCardPotential(card, sameSuitCards);

        // 6. 位置加分
        if (rank >= 3 && rank <= 7) {
            usefulness += WEIGHT_MIDDLE_RANK;
        }

        // 7. 边张扣分
        if (rank == 1 || rank == 2 || rank == 8 || rank == 9) {
            usefulness -= PENALTY_EDGE_RANK;
        }

        // 8. 孤张扣分
        if (analysis.isolatedCards.contains(card)) {
            usefulness -= PENALTY_ISOLATED;
        }

        // The floor of 1 keeps every non-412 card's usefulness positive, even after edge and
        // isolated penalties.
        return Math.max(usefulness, 1);
    }

    /**
     * 优化的邻居关系检查
     */
    private int checkAdjacentCardPotential(int card, List<Integer> sameSuitCards) {
        int potential = 0;
        int suit = card / 100;
        int rank = card % 100;

        // 定义相邻位置的权重和位置
        int[] closeAdjacent = {rank - 1, rank + 1};
        int[] farAdjacent = {rank - 2, rank + 2};

        // 检查相邻牌（权重更高）
        for (int adjRank : closeAdjacent) {
            // Ranks outside 1 to 9 are skipped. The check tests presence only, so extra copies of
            // a neighbour add nothing.
            if (adjRank >= 1 && adjRank <= 9) {
                int adjCard = suit * 100 + adjRank;
                if (sameSuitCards.contains(adjCard)) {
                    potential += WEIGHT_CLOSE_ADJACENT;
                }
            }
        }

        // 检查隔牌（权重较低）
        for (int adjRank : farAdjacent) {
            if (adjRank >= 1 && adjRank <= 9) {
                int adjCard = suit * 100 + adjRank;
                if (sameSuitCards.contains(adjCard)) {
                    potential += WEIGHT_FAR_ADJACENT;
                }
            }
        }

        return potential;
    }

    /**
     * 优化的顺子潜力检查
     */
    private int checkSequencePotential(int card, List<Integer> sameSuitCards) {
        int potential = 0;
        int rank = card % 100;

        // 定义可能形成顺子的组合
        int[][] sequencePatterns = {
                {rank - 2, rank - 1}, // [rank][rank-1][rank-2]
                {rank - 1, rank + 1}, // [rank-1][rank][rank+1]
                {rank + 1, rank + 2}  // [rank][rank+1][rank+2]
        };

        int suit = card / 100;

        for (int[] pattern : sequencePatterns) {
            boolean validPattern = true;
            // 检查所有牌的rank都在有效范围内
            for (int r : pattern) {
                // A pattern that reaches past rank 1 or 9 is skipped entirely. For example, rank 1
                // keeps only the pattern 2,3.
                if (r < 1 || r > 9) {
                    validPattern = false;
                    break;
                }
            }

            if (validPattern) {
                int neededCard1 = suit * 100 + pattern[0];
                int neededCard2 = suit * 100 + pattern[1];

                if (sameSuitCards.contains(neededCard1) && sameSuitCards.contains(neededCard2)) {
                    potential += 30; // 完整顺子
                } else if (!sameSuitCards.contains(neededCard1) && !sameSuitCards.contains(neededCard2)) {
                    // Even a pattern with both cards missing adds 5, so an isolated 101 still
                    // scores 5 from this check.
                    potential += 5; // 两张都缺
                } else {
                    potential += 15; // 只缺一张
                }
            }
        }

        return potential;
    }
    /**
     * 计算打牌优先级（考虑转转数量）
     */
    private Map<Integer, Integer> calculateDiscardPriority(List<Integer> handCards, HandAnalysis analysis) {
        Map<Integer, Integer> priority = new HashMap<>();

        for (int card : handCards) {
            // 转转牌简化处理
            if (card == HONG_ZHONG) {
                // 1000 and the ting value of 900 sit far above typical combined scores, so these
                // cards are picked last.
                priority.put(card, 1000); // 转转牌最后打
                continue;
            }

            // 听牌时保留听牌组中的牌
            if (analysis.isTingPai && analysis.tingCards.contains(card)) {
                priority.put(card, 900);
                continue;
            }

            // 获取基于统计的有用程度
            int usefulness = analysis.cardUsefulness.getOrDefault(card, 0);

            // 获取牌的潜力分数
            int potentialScore = calculateCardPotentialScore(card, analysis);

            // 综合评分
            int discardPriority = usefulness + potentialScore;

            // 孤张牌优先打出
            if (analysis.isolatedCards.contains(card)) {
                // Each deduction is floored at 1. For example, an isolated 109 with no 108 loses
                // 40, then 20, then another 10 from the single-edge rule below.
                discardPriority = Math.max(1, discardPriority - 40); // 降低孤张优先级

                // 边张且没有相邻牌时进一步降低
                int rank = card % 100;
                int suit = card / 100;
                if ( (rank == 1 || rank == 9) &&
                        analysis.cardCounts.getOrDefault(suit * 100 + (rank == 1 ? 2 : 8), 0) == 0 ) {
                    discardPriority = Math.max(1, discardPriority - 20); // 边张完全无用
                }
            }

            // 边张且不成对时降低优先级
            int rank = card % 100;
            // This applies to every edge card held fewer than twice, whether or not it is
            // isolated, so it stacks with the rules above.
            if ((rank == 1 || rank == 9) && analysis.cardCounts.getOrDefault(card, 0) < 2) {
                discardPriority = Math.max(1, discardPriority - 10);
            }

            priority.put(card, discardPriority);
        }

        return priority;
    }
    /**
     * 选择要打出的牌
     */
    private int selectCardToDiscard(List<Integer> handCards, Map<Integer, Integer> priority) {
        int minPriority = Integer.MAX_VALUE;
        List<Integer> candidateCards = new ArrayList<>();

        // 尝试找到可以打出后听牌的牌
        Map<Integer, Set<Integer>> discardToTingMap = findDiscardToTing(handCards);
        if (!discardToTingMap.isEmpty()) {
            // 选择第一张可以打出后听牌的牌打出
            Integer bestTingCard = discardToTingMap.keySet().iterator().next();
            System.out.println("发现可以打出后听牌的牌: " + bestTingCard);
            return bestTingCard;
        }

        for (int card : handCards) {
            // Every card in handCards already has a priority entry, so the default of 50 is not
            // reached from outCardSuanFa.
            int cardPriority = priority.getOrDefault(card, 50);

            if (cardPriority < minPriority) {
                minPriority = cardPriority;
                candidateCards.clear();
                candidateCards.add(card);
            } else if (cardPriority == minPriority) {
                candidateCards.add(card);
            }
        }

        // 如果有多张相同优先级的牌，选择出现次数最多的牌
        if (!candidateCards.isEmpty()) {
            if (candidateCards.size() > 1) {
                // 选择在手牌中出现次数最多的牌
                int maxCount = 0;
                int selectedCard = candidateCards.get(0);

                Map<Integer, Integer> countMap = new HashMap<>();
                for (int card : handCards) {
                    countMap.put(card, countMap.getOrDefault(card, 0) + 1);
                }

                // Strict greater-than keeps the earliest candidate on equal counts. Because the
                // hand is sorted, that is the lowest code.
                for (int card : candidateCards) {
                    int count = countMap.getOrDefault(card, 0);
                    if (count > maxCount) {
                        maxCount = count;
                        selectedCard = card;
                    }
                }
                return selectedCard;
            } else {
                return candidateCards.get(0);
            }
        }

        // 兜底方案：如果没有找到合适的牌
        return handCards.get(0);
    }

    /**
     * 判断是否应该碰牌
     * @param proposedCard 提议碰的牌
     * @param currentHand 当前手牌
     * @return 是否应该碰牌
     */
    public boolean shouldPong(int proposedCard, List<Integer> currentHand) {
        System.out.println("判断是否应该碰牌: " + proposedCard);

        // 如果手中没有两张相同的牌，无法碰
        int count = 0;
        // A pong needs at least two copies already in hand.
        for (int card : currentHand) {
            if (card == proposedCard) {
                count++;
            }
        }
        if (count < 2) {
            System.out.println("- 手中没有两张相同的牌，无法碰");
            return false;
        }

        // 分析当前手牌
        HandAnalysis analysis = analyzeHand(currentHand);

        // 如果已经听牌且该牌在听牌组中，不碰
        if (analysis.isTingPai && analysis.tingCards.contains(proposedCard)) {
            System.out.println("- 听牌时不能碰听牌组中的牌");
            return false;
        }

        // 如果对子数量过多，不碰
        int pairCount = countPairs(currentHand);
        if (pairCount >= 5) {
            System.out.println("- 对子数量过多，不建议碰牌");
            return false;
        }

        // 如果与已有的牌形成顺子潜力，要谨慎
        if (isInSequence(proposedCard, currentHand)) {
            System.out.println("- 形成顺子的情况下，不建议碰牌");
            return false;
        }

        System.out.println("- 可以碰牌");
        return true;
    }

    /**
     * 计算对子数量
     */
    private int countPairs(List<Integer> handCards) {
        Map<Integer, Integer> countMap = new HashMap<>();
        for (int card : handCards) {
            countMap.put(card, countMap.getOrDefault(card, 0) + 1);
        }

        int pairCount = 0;
        for (int count : countMap.values()) {
            pairCount += count / 2;
        }
        return pairCount;
    }

    /**
     * 判断某张牌是否在顺子中
     */
    private boolean isInSequence(int card, List<Integer> handCards) {
        int suit = card / 100;
        int rank = card % 100;

        // 检查前后是否有牌
        boolean hasPrev = handCards.contains(suit * 100 + (rank - 1));
        boolean hasNext = handCards.contains(suit * 100 + (rank + 1));

        return hasPrev && hasNext;
    }

    /**
     * 判断是否应该杠牌
     * @param proposedCard 提议杠的牌
     * @param currentHand 当前手牌
     * @param gangType 杠的类型
     * @return 是否应该杠牌
     */
    public boolean shouldGang(int proposedCard, List<Integer> currentHand, int gangType) {
        System.out.println("判断是否应该杠牌: " + proposedCard + "，杠类型: " + gangType);

        // 检查手中是否有足够的牌
        int count = 0;
        for (int card : currentHand) {
            if (card == proposedCard) {
                count++;
            }
        }

        boolean hasEnoughCards = false;
        // Types 2 and 3 need three copies, types 4 and 5 need one, and any other type leaves this
        // false and is rejected.
        if (gangType == 2 || gangType == 3) {
            // 需要手中至少3张相同的牌
            hasEnoughCards = (count >= 3);
        } else if (gangType == 4 || gangType == 5) {
            // 手中至少有一张该牌即可
            hasEnoughCards = (count >= 4) ||  count >= 1;
        }

        if (!hasEnoughCards ) {
            System.out.println("- 手中牌数量不足，无法杠");
            return false;
        }

        // 分析当前手牌
        HandAnalysis analysis = analyzeHand(currentHand);

        // 如果已经听牌且该牌在听牌组中，不杠
        if (analysis.isTingPai && analysis.tingCards.contains(proposedCard)) {
            System.out.println("- 听牌时不杠听牌组中的牌");
            return false;
        }

        // 如果杠牌会破坏顺子搭子，不建议杠
        if (isInSequence(proposedCard, currentHand)) {
            System.out.println("- 杠牌会破坏顺子搭子，不建议杠");
            // 该牌不在任何已完成面子中时不杠
            int tripletCount = 0;
            for (List<Integer> meld : analysis.completedMelds) {
                if (meld.contains(proposedCard) && meld.size() == 3) {
                    tripletCount++;
                }
            }
            if (tripletCount == 0) {
                return false;
            }
        }

        // 转转优先杠（根据策略）
        if (proposedCard == HONG_ZHONG) {
            System.out.println("- 转转优先杠，增加灵活性");
            return true;
        }

        // 向听数较大时建议杠
        if (analysis.shantenCount >= 2) {
            // 早期杠牌，听牌概率小，优先杠增加得分机会
            System.out.println("- 牌局前期，建议杠牌增加得分机会");
            return true;
        }

        // 向听数为1时谨慎杠牌
        if (analysis.shantenCount == 1) {
            System.out.println("- 牌局后期，谨慎杠牌，优先听牌");
            // 检查杠牌后的情况
            List<Integer> tempHand = new ArrayList<>(currentHand);
            // A single copy is removed to model the gang. For example, if the 14-card hand had 3
            // melds and the remaining 13 cards still hold 3, shanten stays 4 - 3 = 1 and the gang
            // is allowed.
            tempHand.remove(Integer.valueOf(proposedCard));
            HandAnalysis afterGangAnalysis = analyzeHand(tempHand);

            if (afterGangAnalysis.shantenCount > analysis.shantenCount) {
                System.out.println("- 杠牌后向听数增加，不建议杠");
                return false;
            }
        }

        System.out.println("- 可以杠牌");
        return true;
    }

}
