/*
 * Carries one request and later its reply: before the callback runs, HttpClient overwrites param,
 * and also textParam when useText is set, with the server's result.
 */
package com.zenmedex.taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.util.ICallback;

public class Message
{
    public boolean              useText;
    
    public String               command;
    
    public ITObject             param;
    
    public String               textParam;
    
    public ICallback<MessageResponse> callback;
    
    public Object               data;
    
    public long                 lastTime;
    
    public int 			gid;
}
