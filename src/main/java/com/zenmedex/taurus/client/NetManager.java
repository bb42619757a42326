/*
 * Keeps a static registry of live TaurusClient instances, in a list for ordered iteration and a
 * map keyed by id, and pumps them. processEvents, called repeatedly from one loop, lets each
 * client's socket run its queued callbacks on that thread and drops clients whose _kill flag is
 * set. Each TaurusClient registers itself through addNetClient when constructed.
 */
package com.zenmedex.taurus.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetManager
{
    private static List<TaurusClient>   _clientList = new ArrayList<TaurusClient>();
    private static Map<Integer, TaurusClient> _clientMap     = new HashMap<Integer, TaurusClient>();
    
    /**
     * In seconds; HttpClient multiplies it by 1000 for its connect and read timeouts.
     */
    public static int                   TIMEOUT_TIME = 10;                          // 超时时间
                                                                                    
    /**
     * Sent as $v in every HTTP request envelope.
     */
    public static int                   VERSION      = 10;                         // 标示版本
    
    public static boolean debug_print = false;
    
    /**
     * Rejects null and any id that is already registered, throwing RuntimeException in either
     * case.
     */
    static void addNetClient(TaurusClient net)
    {
        if(net == null)
            throw new RuntimeException("TaurusClient is null, it can't be added.");
            
        if(_clientMap.containsKey(net.getId()))
            throw new RuntimeException("A client with id: " + net.getId() + " already exists! Controller can't be added: " + net);
            
        synchronized (_clientList)
        {
            _clientMap.put(net.getId(), net);
            _clientList.add(net);
        }
    }
    
    /**
     * 处理各客户端的事件，移除已关闭的客户端
     */
    public static void processEvents()
    {
        for(int i = 0; i < _clientList.size(); i++)
        {
            TaurusClient nc = _clientList.get(i);
            if(nc._kill)
            {
                synchronized (_clientList)
                {
                    _clientMap.remove(nc.getId());
                    _clientList.remove(nc);
                    // Stepping i back keeps the loop from skipping the element that slid into the
                    // removed slot: with [A, B, C] and A killed at i=0, i becomes -1 and then 0,
                    // so B is processed next.
                    i--;
                }
            }
            else
            {
                nc.processEvent();
            }
        }
    }
    
    public static TaurusClient getNetClient(int id)
    {
        for(int i = 0; i < _clientList.size(); i++)
        {
            TaurusClient nc = _clientList.get(i);
            if(nc.getId() == id)
                return nc;
        }
        return null;
    }
    
    public static void killConnection(int id)
    {
        for(int i = 0; i < _clientList.size(); i++)
        {
            TaurusClient nc = _clientList.get(i);
            if(nc.getId() == id)
            {
                nc.killConnection();
                synchronized (_clientList)
                {
                    _clientMap.remove(id);
                    _clientList.remove(nc);
                }
                break;
            }
        }
    }
    
    public static void killAllConnection()
    {
        synchronized (_clientList)
        {
            for(TaurusClient nc : _clientList)
            {
                nc.killConnection();
            }
            _clientList.clear();
            _clientMap.clear();
        }
    }

}
