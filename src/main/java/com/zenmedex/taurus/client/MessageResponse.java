/*
 * Handed to callbacks: the sent Message plus returnCode, where 0 means success.
 */
package com.zenmedex.taurus.client;

public class MessageResponse
{
    public Message messageData;
    
    public int     returnCode;
}
