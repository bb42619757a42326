/*
 * Represents one client connection: it picks a transport (HttpClient for Web, SocketEngine
 * otherwise), registers itself with NetManager under a fresh id, and starts its own ThreadManager
 * writer thread. send stores the caller's callback in _responseMap, swaps in a wrapper, and queues
 * the Message for the writer thread, which hands it to the transport's write. Replies come back
 * through the transport, which invokes the wrapper; for HttpClient that happens inside
 * NetManager.processEvents. Connection changes and server pushes arrive through callbacks
 * installed in __initialize and are republished as connect and onevent events. killConnection
 * tears this down and flags the client for removal.
 */
package com.zenmedex.taurus.client;

import com.zenmedex.taurus.client.io.SocketEngine;
import com.taurus.core.entity.ITObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.EventDispatcher;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端
 */
public class TaurusClient {

    private static final Logger logger = Logger.getLogger(TaurusClient.class);
    private int _id;
    private boolean _connect;
    private String _gameId;
    private String _currentIp;
    private ISocketLayer _socket;
    private ThreadManager _threadManager;
    private EventDispatcher _dispatcher;
    /**
     * Maps each in-flight Message to the caller's own callback; Message does not override equals
     * or hashCode, so lookups match by object identity.
     */
    private Map<Message, ICallback<MessageResponse>> _responseMap;

    /**
     * Read by NetManager.processEvents to unregister this client once killConnection has set it.
     */
    volatile boolean _kill = false; // 是否已关闭

    private static int _tempID; // 自增ID

    /**
     * The counter is shared by all clients and starts at 0, so the first id is 1, the next 2, and
     * so on.
     */
    private static int _getValidID() {
        return ++_tempID; // 累加
    }

    public enum ConnectionProtocol {

        Tcp, // 套接字
        Web // Http
    }
    
    public static class NetClientEvent
    {
        public static final String Connect  = "connect"; // 连接事件
        public static final String OnEvent = "onevent";
    }

    private int _protocolCompression = 100;

    public TaurusClient(String host, String game, ConnectionProtocol protocol) {
        ISocketLayer socket = null;
        switch (protocol) {
            case Tcp:
                socket = new SocketEngine(this);
                break;
            case Web:
                socket = new HttpClient(host);
                // HttpClient never reports a connect, so Web clients are marked connected here;
                // the Tcp path waits for the onConnect callback instead.
                _connect = true;
                break;
            default:
                socket = new SocketEngine(this);
                break;
        }
        __initialize(host, game, socket);
    }

    /**
     * Accepts any ISocketLayer; _connect stays false until that layer reports SocketCode.Connect.
     */
    public TaurusClient(String host, String game, ISocketLayer socket) {
        __initialize(host, game, socket);
    }
    
    public void addEventListener(String eventType, IEventListener listener){
        _dispatcher.addEventListener(eventType, listener);
    }
    
    public void removeAllListener(){
        _dispatcher.removeAllListener();
    }
    
    public void removeEventListener(String eventType, IEventListener listener){
        _dispatcher.removeEventListener(eventType, listener);
    }

    private void __initialize(String host, String game, ISocketLayer socket) {
        _dispatcher = new EventDispatcher();
        _responseMap = new HashMap<Message, ICallback<MessageResponse>>();
        _id = _getValidID();
        // Registration happens during construction, so every TaurusClient created is pumped by
        // NetManager.processEvents until it is killed.
        NetManager.addNetClient(this);
        _currentIp = host;
        _gameId = game;
        _threadManager = new ThreadManager();
        _threadManager.start();
        _socket = socket;

        _socket.setOnConnect(new ICallback<SocketCode>() {
            @Override
            public void action(SocketCode code) {
                // Every code other than Connect, including the error codes, marks the client
                // disconnected before listeners are told.
                if (code == SocketCode.Connect) {
                    _connect = true;
                } else {
                    _connect = false;
                }
                Event evt = new Event(NetClientEvent.Connect);
                evt.setParameter("code", code);
                _dispatcher.dispatchEvent(evt);
            }
        });
        _socket.setOnEvent(new ICallback<Message>() {
            @Override
            public void action(Message msg) {
                // Pushes that arrive while the client is not connected are dropped without an
                // event.
                if (_connect) {
                    Event evt = new Event(NetClientEvent.OnEvent);
                    evt.setParameter("msg", msg);
                    _dispatcher.dispatchEvent(evt);
                    if (NetManager.debug_print) {
                        String protocolName = getProtocol() == ConnectionProtocol.Web ? "WEB" : "TCP";
                        String data_str = msg.useText ? msg.textParam : ((msg.param != null) ? msg.param.toJson()
                                : "null");
                        logger.debug("Event [" + protocolName + "->" + msg.command + "] data:" + data_str);
                    }
                }
            }
        });
    }

    public void connect() {
        _socket.connect(_currentIp, _gameId);
    }

    /**
     * Listeners and pending callbacks are cleared first, so any reply that arrives afterwards
     * finds no callback and is ignored; the writer stops asynchronously, and _kill makes
     * NetManager drop this client on its next pass.
     */
    public void killConnection() {
        removeAllListener();
        _responseMap.clear();
        _threadManager.stop();
        _socket.disconnect();
        _connect = false;
        _kill = true;
    }

    protected void send(final Message msg) {
        if (msg == null) {
            return;
        }
        if (NetManager.debug_print) {
            String protocolName = getProtocol() == ConnectionProtocol.Web ? "WEB" : "TCP";
            String data_str = msg.useText ? msg.textParam : ((msg.param != null) ? msg.param.toJson() : "null");
            protocolName = "Requst [" + protocolName + "->" + msg.command + "] ->data:" + data_str;
            logger.debug(protocolName);
        }
        // The wrapper replaces msg.callback, so the Message returned to the caller holds the
        // wrapper rather than the callback it passed in.
        if (msg.callback != null) {
            _responseMap.put(msg, msg.callback);
            msg.callback = new ICallback<MessageResponse>() {
                @Override
                public void action(MessageResponse response) {
                    ICallback<MessageResponse> callback = _responseMap.get(response.messageData);
                    // A missing entry means clearResponse or killConnection ran after the send, so
                    // the reply is silently discarded.
                    if (callback == null) {
                        return;
                    }
                    if (NetManager.debug_print) {
                        String protocolName = getProtocol() == ConnectionProtocol.Web ? "WEB" : "TCP";
                        String data_str = msg.useText ? msg.textParam
                                : ((msg.param != null) ? msg.param.toJson() : "null");
                        protocolName = "Response [" + protocolName + "->" + msg.command + "] ->result:"
                                + response.returnCode + " param:" + data_str;
                        logger.debug(protocolName);
                    }
                    // The entry is removed before the caller's callback runs, so each callback
                    // fires at most once per Message.
                    _responseMap.remove(response.messageData);
                    callback.action(response);
                    
                }
            };
        }
       // Sending is deferred to the writer thread; this method returns before the transport sees
       // the Message.
       _threadManager.enqueueSend(new ICallback<Message>() {

            @Override
            public void action(Message msg) {
                sendData(msg);
            }
        }, msg);
    }

    public Message send(String cmd, ITObject param, ICallback<MessageResponse> callback) {
        Message msg = new Message();
        msg.useText = false;
        msg.command = cmd;
        msg.param = param;
        msg.callback = callback;
        send(msg);
        return msg;
    }

    /**
     * For HttpClient, the text is parsed as JSON into param just before sending, and text that
     * does not parse becomes an empty object.
     */
    public Message sendText(String cmd, String text, ICallback<MessageResponse> callback) {
        Message msg = new Message();
        msg.command = cmd;
        msg.textParam = text;
        msg.callback = callback;
        msg.useText = true;
        send(msg);
        return msg;
    }

    private void sendData(Message msg) {
        _socket.write(msg);
    }

    void processEvent() {
        if (_socket != null) {
            _socket.processEvent();
        }
    }

    public void clearResponse() {
        _responseMap.clear();
    }

    public int getId() {
        return _id;
    }

    public String getCurrentIp() {
        return _currentIp;
    }

    public String getGameID() {
        return _gameId;
    }

    public boolean isConnected() {
        return _connect;
    }

    public ConnectionProtocol getProtocol() {
        return _socket.getProtocol();
    }

    public int getAveragePingTime() {
        return _socket.getAveragePingTime();
    }

    public String getSession() {
        return _socket.getSession();
    }

    public void setSession(String session) {
        _socket.setSession(session);
    }

    public void setProtocolCompression(int protocolCompression) {
        this._protocolCompression = protocolCompression;
    }

    public int getProtocolCompression() {
        return _protocolCompression;
    }
}
