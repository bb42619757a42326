/*
 * Connection status codes passed to onConnect callbacks; only Connect marks TaurusClient
 * connected.
 */
package com.zenmedex.taurus.client;

/**
 * Socket相关异常码
 */
public enum SocketCode
{
    Connect,
    Disconnect,
    Exception,
    ExceptionOnConnect,
    SendError,
    ExceptionOnReceive,
    TimeoutDisconnect,
    DisconnectByServer, 
    NetworkException,
    SecurityExceptionOnConnect;
}
