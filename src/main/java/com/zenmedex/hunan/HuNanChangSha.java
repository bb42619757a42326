/*
 * Tracks one robot's Changsha mahjong hand from server commands and answers with discards and
 * claim replies. cardInHead fills the hand from the deal (811), getCard adds this robot's own
 * draws (819), and drawCard stores the latest 812 card in the static changShaCard. actionCard
 * answers claim tips with 612. outCard asks the shared ChangShaSuanFaTest for a discard, moves
 * that card from the hand to the discards and sends 611. The public outCard overload first
 * replaces seenMaps, so seenCounts sees every visible card. changShaCard, session and token are
 * static, so all instances read and write one value of each.
 */
package com.zenmedex.hunan;

import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.util.CardUtil;
import com.zenmedex.taurus.util.ChangShaSuanFaTest;
import com.zenmedex.taurus.util.TinHuChi;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hand, the discards, the pong and chow groups and the robot id belong to each instance.
 * changShaCard, session, token and the analyzer are static and shared.
 */
public class HuNanChangSha {
	/**
	 * Written by drawCard and passed to outCardChangSha as its card argument; any instance's 812
	 * overwrites it for all.
	 */
	public static int changShaCard = 0;
	private List<Integer> changShaCardInhand=new ArrayList<Integer>();//长沙手牌
	private List<Integer> changShachuguopai=new ArrayList<Integer>();//长沙已出的牌
	private List<List<Integer>> pongGroup=new ArrayList<>();//碰的牌组
	private List<List<Integer>> chowGroup=new ArrayList<>();//吃的牌组
	// RobotUser's maps from the last outCard (outcards, chi, peng, ming, zi); it refills them on
	// every 812.
	private List<Map<Integer, List<Integer>>> seenMaps=new ArrayList<>();
	private int robotid;
	/**
	 * Sent with token as "session,token" in every 611 and 612 request.
	 */
	public static String session = "";
	public static String token = "";

	/**
	 * Shared by every instance; the ting state it records (isTin, tinCards) is static too.
	 */
	private static ChangShaSuanFaTest changShaSuanFaTest = new ChangShaSuanFaTest();

	public void setRobotid(int robotid) {
		this.robotid = robotid;
	}
	/**
	 * These getters return the live lists, so a caller's edits change this robot's state directly.
	 */
	public List<Integer> getChangShaCardInhand() {
		return changShaCardInhand;
	}
	public List<Integer> getChuGuoCardInhand() {
		return changShachuguopai;
	}
	public List<List<Integer>> getpongGroup() {
		return pongGroup;
	}
	public List<List<Integer>> getchowGroup() {
		return chowGroup;
	}

	// 重连时恢复手牌
	public void updateHandCard(List<Integer> handCard) {
		// Clearing first makes the restore replace the hand instead of appending to cards already
		// held.
		changShaCardInhand.clear();
		changShaCardInhand.addAll(handCard);
	}
	// 重连时恢复已出的牌
	public void updateOutCard(List<Integer> outCard) {
		changShachuguopai.clear();
		changShachuguopai.addAll(outCard);
	}

	/**
	 * Static and stateless apart from changShaCard; it returns null for every command.
	 */
	public static String drawCard(String command, Message message) {
		if(command.equalsIgnoreCase("812")) {
			ITObject param = message.param;
			if(param==null) return null;
			changShaCard = param.getInt("card");
		}
		return null;
	}

	public String getCard(String command, Message message, TaurusClient client) {
		if(command.equalsIgnoreCase("819")) {
			ITObject param = message.param;
			if(param==null) return null;
			// Only a card drawn by this robot joins its hand.
			Integer player = param.getInt("player");
			if(player!=null && player==robotid) {
				changShaCardInhand.add(param.getInt("card"));
			}
		}
		return null;
	}

	public String cardInHead(String command, Message message,TaurusClient client) {
	    if (command.equalsIgnoreCase("811")) {
	        ITObject param = message.param;
	        if (param == null)
	            return null;

	        // Deal cards are appended in order; the hand is not cleared here, so updateHandCard is
	        // the way to reset it.
	        ITArray card_list = param.getTArray("card_list");
	        for (int l = 0; l < card_list.size(); l++) {
	            changShaCardInhand.add(card_list.getInt(l));
	        }

	        // More than 13 cards after the deal means this seat discards first.
	        if (changShaCardInhand.size() > 13)
	        {
	        	// The private overload uses whatever seenMaps holds now, which is empty before the
	        	// first public outCard call.
	        	outCard(client);
	        }
	    }

	    return null;
	}

	/**
	 * Only the first tip is weighed; with a missing or empty tip_list, id and type stay 0 and no
	 * branch runs.
	 */
	public String actionCard(ITObject param,TaurusClient client) {
		ITArray tip_list=param.getTArray("tip_list");
		int id=0;
		int type=0;
		TObject actionCardinfo=null;
		if(tip_list!=null&&tip_list.size()>0){
			actionCardinfo=(TObject)tip_list.get(0).getObject();
			id=actionCardinfo.getInt("id");
			type=actionCardinfo.getInt("type");
		}
		// Type 1 chi, 2 peng, 3, 4 and 5 gangs (3, 4 and 1 copies leave the hand), 6 hu, which is
		// always taken. A declined or unknown tip sends qi 1 and id 0.
		boolean take = type==6;
		if(type==1){
			int card=actionCardinfo.getInt("card");
			int opcard1=actionCardinfo.getTArray("opcard").getInt(0);
			int opcard2=actionCardinfo.getTArray("opcard").getInt(1);
			// shouldChi tests the hand plus card against TinHuChi.lastTingCount, and its result
			// alone decides the chow.
			take = TinHuChi.shouldChi(changShaSuanFaTest, changShaCardInhand, card, opcard1, opcard2, seenCounts());
			if(take) {
				// One copy of each of the robot's two cards leaves the hand, and the group is
				// stored with the claimed card last, e.g. opcards 12 and 13 claiming 11 give [12,
				// 13, 11].
				CardUtil.removeCard1(changShaCardInhand, opcard1 ,1);
				CardUtil.removeCard1(changShaCardInhand, opcard2 ,1);
				chowGroup.add(Arrays.asList(opcard1, opcard2, card));
				ChangShaSuanFaTest.isChi = true;
			}
		}else if(type==2){
			int opcard=actionCardinfo.getTArray("opcard").getInt(0);
			take = changShaSuanFaTest.shouldPong(opcard, changShaCardInhand);
			if(take) {
				// Two copies leave the hand because the third card of the pong is the claimed
				// discard.
				CardUtil.removeCard1(changShaCardInhand, opcard ,2);
				pongGroup.add(Arrays.asList(opcard, opcard, opcard));
				ChangShaSuanFaTest.isPeng = true;
			}
		}else if(type==3||type==4||type==5){
			int opcard=actionCardinfo.getTArray("opcard").getInt(0);
			take = changShaSuanFaTest.shouldGang(opcard, changShaCardInhand, type);
			if(take) {
				// Gangs only shrink the hand; no group list records them.
				CardUtil.removeCard1(changShaCardInhand, opcard ,type==3?3:type==4?4:1);
			}
		}

		ITObject params = TObject.newInstance();
		params.putString("session", session+","+token);
		// qi 0 accepts the tip named by id.
		params.putInt("qi",take?0:1);
		params.putInt("id",take?id:0);
		// The reply is ignored; the hand was already changed above.
		client.send("612", params,response -> {
		});
		return null;
	}

	public static String changePlayer(String command, Message message)  {
		if(command.equalsIgnoreCase("820")) {
			ITObject param = message.param;
			if(param==null) return null;

		}
		return null;
	}

	public String outCard(TaurusClient client, Map<Integer, List<Integer>> playerOutcardsMap, Map<Integer, List<Integer>> playerchisMap, Map<Integer, List<Integer>> playerpengsMap, Map<Integer, List<Integer>> playermingsMap, Map<Integer, List<Integer>> playerzisMap) {
		// Stored in this order for later seenCounts calls, which add every list in every map
		// regardless of key or map.
		seenMaps = Arrays.asList(playerOutcardsMap, playerchisMap, playerpengsMap, playermingsMap, playerzisMap);
		return outCard(client);
	}

	private String outCard(TaurusClient client) {
		// 能听牌时按胡牌未见张数选牌，否则按转转算法
		String changShaOutCard = changShaSuanFaTest.outCardChangSha(changShaCardInhand, changShaCard, seenCounts());
		// The analyzer returns the card number as a decimal string.
		int cardToOut = Integer.parseInt(changShaOutCard);
		ITObject params = TObject.newInstance();
		params.putInt("card",cardToOut);
		params.putString("session", session+","+token);
		// 打出的牌从手牌移到已出的牌
		changShachuguopai.add(cardToOut);
		// remove(Object) drops one copy by value, not by index: hand [11, 11, 25] with card 11
		// becomes [11, 25].
		changShaCardInhand.remove(Integer.valueOf(cardToOut));
		client.send("611", params,response -> {
		});
		return null;
	}

	// 已见的牌及张数：自己的手牌加各家的出牌、吃、碰、明杠和字牌组
	private Map<Integer, Integer> seenCounts() {
		// Counting starts from this robot's hand. Example: hand [11, 11] plus a map holding [11]
		// gives 11 -> 3, so unseenCount leaves one copy of 11 unseen.
		List<Integer> seenCards = new ArrayList<>(changShaCardInhand);
		for (Map<Integer, List<Integer>> map : seenMaps) {
			for (List<Integer> cards : map.values()) {
				seenCards.addAll(cards);
			}
		}
		Map<Integer, Integer> seenCounts = new HashMap<>();
		for (int card : seenCards) {
			seenCounts.put(card, seenCounts.getOrDefault(card, 0) + 1);
		}
		return seenCounts;
	}

    public String  shanchuchuguopai(ITObject param){
       if(param==null) return null;
	   Integer card=param.getInt("card");
	   Integer type=param.getInt("type");

	   // Types 1, 2, 3 and 5 remove one copy of the taken card from this robot's discards.
	   if(type==1||type==2||type==3||type==5){
		   // Boxing the card makes this remove by value, deleting its first copy rather than the
		   // element at that index.
		   this.getChuGuoCardInhand().remove(Integer.valueOf(card.intValue()));
	   }
		return null;
    }
}
