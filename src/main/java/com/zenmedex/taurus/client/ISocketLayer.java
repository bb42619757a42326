/*
 * Transport contract that TaurusClient drives: write sends a Message, processEvent delivers queued
 * results on the caller's thread, and callbacks report connection changes and server events.
 */
package com.zenmedex.taurus.client;

import com.taurus.core.util.ICallback;

public interface ISocketLayer
{
    void connect(String ip, String game);
    
    void disconnect();
    
    void processEvent();
    
    void write(Message msg);
    
    TaurusClient.ConnectionProtocol getProtocol();
    
    void setOnConnect(ICallback<SocketCode> onConnect);
    
    void setOnEvent(ICallback<Message> onEvent);

    int getAveragePingTime();
    
    String getSession();
    
    void setSession(String session);
}
