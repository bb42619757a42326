/*
 * Plays one robot's hand in this game variant by reacting to server commands. Command 811 appends
 * the dealt card_list and discards at once when more than 19 cards are held. Command 819 appends a
 * draw for this robot's seat, and 812 stores the latest discard in a shared static. outCard always
 * plays the first card in the hand as command 611, with the session and token joined by a comma.
 * actionCard answers the first offered tip as command 612 after removing the cards that action
 * uses. fangPaoTipEvent echoes a prompt's card back as command 823.
 */
package com.zenmedex.hunan;

import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.TaurusClient;
import com.zenmedex.taurus.util.CardUtil;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one robot's hand, seat, session and token. fangPaoFaCardCard is static and shared by all
 * instances.
 */
public class HuNanFangPaoFa {
	public static int fangPaoFaCardCard = 0;
	private List<Integer> fangPaoFaCardInhand=new ArrayList<Integer>();//放跑罚手牌

	public int seat = 0;
	public String session = "";
	public String token = "";
	
	/**
	 * Replaces the hand with a new empty list. A list obtained earlier from the getter keeps the
	 * old cards.
	 */
	public void fangPaoFaCardInhand() {
		fangPaoFaCardInhand = new ArrayList<>();
	}

	/**
	 * Returns the live list, so changes by callers affect this robot's hand.
	 */
	public List<Integer> getFangPaoFaCardInhand() {
		return fangPaoFaCardInhand;
	}

	public String cardInHead(String command, Message message, TaurusClient client) {
		// Other commands are ignored, and null is returned in every case.
		if(command.equalsIgnoreCase("811")) {
			ITObject param = message.param;
			if(param==null) return null;
            ITArray card_list=param.getTArray("card_list");
            // Dealt cards are appended to whatever the hand already holds; nothing clears it
            // first.
            for(int l=0;l<card_list.size();l++){
            	fangPaoFaCardInhand.add(card_list.getInt(l));
            }
            // For example, 20 cards means this robot is dealer and discards at once, while 19 or
            // fewer means it waits for a draw.
            if(fangPaoFaCardInhand.size() > 19 ) {
            	System.out.println("机器人:"+param.getInt("seat")+"为庄家，需要出牌,牌为："+fangPaoFaCardInhand.get(0));
            	outCard(client);
            }
            System.out.println("机器人:"+param.getInt("seat")+"放炮罚初始化手牌,牌为："+fangPaoFaCardInhand.toString());
		}
		return null;
	}
	
	
	public String getCard(String command, Message message) {
		if(command.equalsIgnoreCase("819")) {
			ITObject param = message.param;
			if(param==null) return null;
			System.out.println("轮到座位号:"+param.getInt("seat")+"的用户摸牌,牌为："+param.getInt("card"));
			// A broadcast without a seat is printed but not added to any hand.
			if(param.getInt("seat")!=null) {
                // A drawn card is added only when the broadcast seat equals this robot's seat.
                if(seat == param.getInt("seat")){
                	fangPaoFaCardInhand.add(param.getInt("card"));
                	System.out.println("摸牌后放炮罚 手牌"+fangPaoFaCardInhand);
                }
			}
		}
		
		return null;
	}
	
	public String outCard(TaurusClient client) {
		
		ITObject params = TObject.newInstance();
		params.putString("session", session+","+token);
		// The first card in the hand is always the one played; an empty hand throws
		// IndexOutOfBoundsException here.
		params.putInt("card",fangPaoFaCardInhand.get(0));
		System.out.println("放炮罚出牌  "+fangPaoFaCardInhand.get(0));
		// The card leaves the local hand before the server replies, and the callback only logs
		// returnCode.
		fangPaoFaCardInhand.remove(0);
		System.out.println("目前机器人剩余手牌："+fangPaoFaCardInhand.toString());
		client.send("611", params,response -> {
			System.out.println("出牌成功: " + response.returnCode);
		});
		return null;
	}


	/**
	 * Static, so the last discard seen is shared by every instance.
	 */
	public static String drawCard(String command, Message message) {
		if(command.equalsIgnoreCase("812")) {
			ITObject param = message.param;
			if(param==null) return null;
			fangPaoFaCardCard = param.getInt("card");
            System.out.println("出牌广播"+fangPaoFaCardCard);
            System.out.println("座位号:"+param.getInt("seat")+"的用户出牌:"+param.getInt("card"));
		}
		return null;
	}
	
	/**
	 * Only the first tip is used. With no tips, type stays 0 and 612 is sent with empty params.
	 */
	public String actionCard(ITObject param,TaurusClient client) {
		ITArray tip_list=param.getTArray("tip_list");
		int id=0;
		int type=0;
        int opcard=0;
		int opcard1=0;
		int card=0;
        ITArray bi_list=null;
		ITObject params = TObject.newInstance();
		if(tip_list!=null&&tip_list.size()>0){
	        TObject actionCardinfo=(TObject)tip_list.get(0).getObject();
	        id=actionCardinfo.getInt("id");
	        type=actionCardinfo.getInt("type");
			card=actionCardinfo.getInt("card");
	        // A tip must carry at least two opcard entries, or this line throws.
	        opcard=actionCardinfo.getTArray("opcard").getInt(0);
			opcard1=actionCardinfo.getTArray("opcard").getInt(1);
	        bi_list=actionCardinfo.getTArray("bi_list");
			System.out.println("id ++ "+id);
			System.out.println("type ++ "+type);
			System.out.println("opcard ++ "+opcard);
			System.out.println("card ++ "+card);
			System.out.println("bi_list ++ "+bi_list);
		}
		// Type 1 removes both opcards, plus the taken card when bi_list is present. Type 2 removes
		// two copies of card, as type 4 does.
		if(type==1){
			params.putString("session", session+","+token);
			params.putInt("id",id);
			CardUtil.removeCard1(fangPaoFaCardInhand, opcard ,1);
			CardUtil.removeCard1(fangPaoFaCardInhand, opcard1 ,1);
			if(bi_list!=null){
				CardUtil.removeCard1(fangPaoFaCardInhand, card ,1);
			}
			System.out.println("删除吃的牌");
		}
		else if(type==2){
			params.putString("session", session+","+token);
			params.putInt("id",id);
			CardUtil.removeCard1(fangPaoFaCardInhand, card ,2);
			System.out.println("删除碰的牌");
		}else if(type==3){
			// Type 3 replies with fixed qi 0 and id 1 instead of the tip id, and removes no cards.
			params.putString("session", session+","+token);
			params.putInt("qi",0);
			params.putInt("id",1);
			System.out.println("执行吃杠");
		}
		else if(type==4){
			params.putString("session", session+","+token);
			params.putInt("id",id);
			CardUtil.removeCard1(fangPaoFaCardInhand, card ,2);
			System.out.println("执行偎----");
		}
		else if(type==5){
	    }
		else if(type==8){
			params.putInt("id",id);
	    }
		System.out.println("调用612");
		// 612 is sent for every type, including unlisted ones, which leave params empty.
		client.send("612", params,response -> {
			System.out.println("操作成功: " + response.returnCode);
		});
		return null;
	}

    /**
     * 放跑罚提示
     */
    public static void fangPaoTipEvent(Message message, TaurusClient client) {
        ITObject param = message.param;
        // A prompt without a card fails when putInt unboxes the null Integer.
        Integer card = param.getInt("card");

		ITObject params = TObject.newInstance();
        // Only the card is sent, with no session field.
        params.putInt("card", card);
        client.send("823", params,response -> {
            System.out.println("操作成功: " + response.returnCode);
        });
    }
}
