/*
 * Keeps one robot's hand and its own discards in this game variant and chooses plays with a
 * per-instance HongZhongSuanFaTest. Command 811 appends the dealt card_list and discards when the
 * hand exceeds 13 cards, and 819 for this playerId appends the draw and runs the analyzer. Command
 * 812 stores the latest discard in the shared static hongZhongCard, which outCard passes to the
 * analyzer. outCard sends command 611 with the chosen card, the hand and earlier discards, then
 * moves the card from hand to discards. actionCard answers the first tip as command 612, and
 * shanchuchuguopai drops a discard taken from this seat.
 */
package com.zenmedex.hunan;

import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.util.CardUtil;
import com.zenmedex.taurus.util.HongZhongSuanFaTest;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The hand, the discard list, seat, playerId, session, token and the analyzer belong to each
 * instance. hongZhongCard is static and shared.
 */
public class HuNanHongZhong {
	public static int hongZhongCard = 0;
	private List<Integer> hongZhongCardInhand=new ArrayList<Integer>();//红中手牌
	private List<Integer> hongZhongchuguopai=new ArrayList<Integer>();//红中已出的牌
	public int seat = 0;
	public int playerId = 0;
	public String session = "";
	public String token = "";
	
	/**
	 * Each instance has its own analyzer, so drawnCards set on it belongs to this robot.
	 */
	private HongZhongSuanFaTest hongZhongSuanFaTest = new HongZhongSuanFaTest();

	/**
	 * Both getters return the live lists, so callers' changes affect this robot's state.
	 */
	public List<Integer> getHongZhongCardInhand() {
		return hongZhongCardInhand;
	}
	public List<Integer> getChuGuoCardInhand() {
		return hongZhongchuguopai;
	}

	/**
	 * Static, so every instance sees the same last discard, and outCard hands it to the analyzer.
	 */
	public static String drawCard(String command, Message message) {
		if(command.equalsIgnoreCase("812")) {
			ITObject param = message.param;
			if(param==null) return null;
			hongZhongCard = param.getInt("card");
		}
		return null;
	}

	public String getCard(String command, Message message) {
		if(command.equalsIgnoreCase("819")) {
			ITObject param = message.param;
			if(param==null) return null;
			// Only an 819 whose player is this instance's playerId adds the card to this hand.
			if(param.getInt("player")!=null&&param.getInt("player")==playerId) {
				int drawnCard = param.getInt("card");
				hongZhongSuanFaTest.drawnCards = drawnCard;
                // The draw is appended last, so subList(0, size - 1) below is the hand before the
                // draw. With 14 cards after appending, the first 13 are analyzed together with
                // drawnCard.
                hongZhongCardInhand.add(drawnCard);
                
                // 复制手牌
        		List<Integer> newHand = new ArrayList<>(hongZhongCardInhand);
        		
        		 // 分离手牌
                hongZhongSuanFaTest.separateAndAnalyzeHand(newHand);
                 // 分析摸牌情况
                hongZhongSuanFaTest.analyzeDrawCard(hongZhongCardInhand.subList(0, hongZhongCardInhand.size() - 1),  drawnCard);
                
                
                hongZhongSuanFaTest.findDiscardToTing(newHand);
			}
		}
		return null;
	}
	
	/**
	 * Decides against the live hand, which still holds all its cards when actionCard calls this.
	 */
	public boolean shouldPong(int proposedCard) {
	    return hongZhongSuanFaTest.shouldPong(proposedCard, hongZhongCardInhand);
	}
	
	public String cardInHead(String command, Message message,TaurusClient client) {
	    if (command.equalsIgnoreCase("811")) {
	        ITObject param = message.param;
	        if (param == null)
	            return null;

	        ITArray card_list = param.getTArray("card_list");
	        for (int l = 0; l < card_list.size(); l++) {
	            hongZhongCardInhand.add(card_list.getInt(l));
	        }

	        // For example, 14 cards means this robot is dealer and discards immediately, while 13
	        // waits for a draw.
	        if (hongZhongCardInhand.size() > 13)
	        {
	        	outCard(client);
	        }
	    }

	    return null;
	}
	
	 public String actionCard(ITObject param,TaurusClient client) {
	     
		// Only the first tip is read, and its id is not sent; every reply uses a fixed id and qi
		// pair.
		ITArray tip_list=param.getTArray("tip_list");
		int id=0;
		int type=0;
        int opcard=0;
        
		ITObject params = TObject.newInstance();
		if(tip_list!=null&&tip_list.size()>0){
	        TObject actionCardinfo=(TObject)tip_list.get(0).getObject();
	        id=actionCardinfo.getInt("id");
	        type=actionCardinfo.getInt("type");
	        opcard=actionCardinfo.getTArray("opcard").getInt(0);
		}
		// A type 2 pong, when the analyzer approves, sends qi 0 and id 1 and removes two copies of
		// the card. A refusal sends qi 1 and id 0 and leaves the hand unchanged.
		if(type==2){
			boolean shouldPong = shouldPong(opcard);
			if(shouldPong) {
				params.putString("session", session+","+token);
				params.putInt("qi",0);
				params.putInt("id",1);
				CardUtil.removeCard1(hongZhongCardInhand, opcard ,2);
			}else {
				 
				 params.putString("session", session+","+token);
				 params.putInt("qi",1);
				 params.putInt("id",0);
			
			}
		}else if (type ==6){
			
			 params.putString("session", session+","+token);
			 params.putInt("qi",0);
			 params.putInt("id",1);
			
		  } else if(type==3){
			params.putString("session", session+","+token);
			params.putInt("qi",0);
			params.putInt("id",1);
			// Types 3, 4 and 5 accept and remove 3, 4 and 1 copies of the opcard. Any other type,
			// including no tip, sends empty params.
			CardUtil.removeCard1(hongZhongCardInhand, opcard ,3);
		}
		else if(type==4){
			params.putString("session", session+","+token);
			params.putInt("qi",0);
			params.putInt("id",1);
			CardUtil.removeCard1(hongZhongCardInhand, opcard ,4);
		}
		else if(type==5){
			params.putString("session", session+","+token);
			params.putInt("qi",0);
			params.putInt("id",1);
			CardUtil.removeCard1(hongZhongCardInhand, opcard ,1);
	    }

	
		client.send("612", params,response -> {
		});
		return null;
	}

	/**
	 * Beyond its null check, nothing is read from 820, and the method always returns null.
	 */
	public static String changePlayer(String command, Message message)  {
		if(command.equalsIgnoreCase("820")) {
			ITObject param = message.param;
			if(param==null) return null;

		}
		return null;
	}
	
	public String outCard(TaurusClient client) {
	    // 先分离手牌，几种截然不同的牌型(通用)
        hongZhongSuanFaTest.separateAndAnalyzeHand(hongZhongCardInhand);
        // 传入手牌，计算过程中的手牌状态,不修改原始手牌,查看当前手牌是否有听牌,找到出牌
        String hongzhongOutCard = hongZhongSuanFaTest.outCardSuanFa(hongZhongCardInhand, hongZhongCard);
		ITObject params = TObject.newInstance();
		int cardToOut;
		// When the analyzer returns no card, the first card in the hand is played.
		if(StringUtil.isNotEmpty(hongzhongOutCard)) {
			cardToOut = Integer.parseInt(hongzhongOutCard);
		} else {
			cardToOut = hongZhongCardInhand.get(0);
		}
		params.putInt("card",cardToOut);
		// Every earlier discard is sent. For example, after 3 discards all 3 go as outcard_list,
		// and on the first discard the field is omitted.
		int outCountBefore = hongZhongchuguopai.size();
		if(outCountBefore >= 1 ) {
		List<Integer> cardsToSend = hongZhongchuguopai.subList(0, outCountBefore);
		params.putTArray("outcard_list", CardUtil.maJiangToTArray(cardsToSend));
		}
		// card_list is put before the two list updates below. The hand removal uses
		// Integer.valueOf, so it drops one copy by value instead of treating cardToOut as an
		// index.
		params.putTArray("card_list", CardUtil.maJiangToTArray(hongZhongCardInhand));
		// 出自己的一张牌放到已打出的手牌中后删除，并获取对应的牌
		hongZhongchuguopai.add(cardToOut);
		// 删除手牌中打出去的一张自己手里且不听牌的牌
		hongZhongCardInhand.remove(Integer.valueOf(cardToOut));

		params.putString("session", session+","+token);
		client.send("611", params,response -> {
		});
		return null;
	}
   
    /**
     * Always returns null; its only effect is on this robot's discard list.
     */
    public String  shanchuchuguopai(ITObject param){
       if(param==null) return null;
        // A matching type with a missing card throws at intValue below.
        Integer card=param.getInt("card");
	   Integer type=param.getInt("type");
	   Integer from_seat=param.getInt("from_seat");
	
	   // Missing "type" throws on unboxing. Types 2, 3 and 5 taken from this robot's seat remove one
	   // copy of the card from its discards.
	   if((type==2||type==3||type==5)&&from_seat!=null&&from_seat==seat){
		   this.getChuGuoCardInhand().remove(Integer.valueOf(card.intValue()));
	   }
		return null;
    }
}
