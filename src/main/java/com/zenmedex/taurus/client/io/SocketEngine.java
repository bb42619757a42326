/*
 * Carries Message objects between a TaurusClient and the game server over one TCP socket. connect
 * starts a daemon thread that opens the socket and reads frames until the stream fails. write
 * serializes a message, files it under a fresh request id in _pending, and writes the frame while
 * holding the instance lock. Replies matched by id, server events and connection codes all become
 * Runnables on _actionQueue, so callbacks run only on the thread that calls processEvent.
 * setOnConnect and setOnEvent must be set before processEvent runs a queued action, because queued
 * actions call them without a null check.
 */
package com.zenmedex.taurus.client.io;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;
import com.zenmedex.taurus.client.ISocketLayer;
import com.zenmedex.taurus.client.Message;
import com.zenmedex.taurus.client.MessageResponse;
import com.zenmedex.taurus.client.SocketCode;
import com.zenmedex.taurus.client.TaurusClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * TCP transport. A frame is a 4-byte big-endian length of what follows, a flag byte (1 = zlib) and
 * the binary packet: "$c" command, "$g" request id, "$s" session, "$p" params, "$r" result code.
 * One reader thread per connection; connect codes, replies and events are queued and their
 * callbacks run only when processEvent is polled, as in HttpClient.
 */
public class SocketEngine implements ISocketLayer {

    private static final Logger logger = Logger.getLogger(SocketEngine.class);
    private static final String _Command = "$c";
    private static final String _Id = "$g";
    private static final String _Session = "$s";
    private static final String _Param = "$p";
    private static final String _Result = "$r";
    private final TaurusClient _client;
    /**
     * Volatile because the reader thread and disconnect read and clear it without the instance
     * lock.
     */
    private volatile Socket _socket;
    private DataOutputStream _out;
    private String _session_id = "";
    /**
     * Incremented only inside the _pending lock, so concurrent writes get distinct ids.
     */
    private int _nextId;
    /**
     * Request id to the sent message, until its reply arrives and removes it.
     */
    private final Map<Integer, Message> _pending = new HashMap<Integer, Message>();
    private long _pingTotal;
    private int _pingCount;
    private ICallback<SocketCode> _onConnect;
    private ICallback<Message> _onEvent;
    /**
     * Guarded by its own monitor, separate from _pending and the instance lock.
     */
    final Queue<Runnable> _actionQueue = new LinkedList<Runnable>();

    public SocketEngine(TaurusClient client) {
        this._client = client;
    }

    /**
     * ip is "host:port"; the connection is made and read on its own thread.
     */
    @Override
    public void connect(String ip, String game) {
        int i = ip.lastIndexOf(':');
        final InetSocketAddress address = new InetSocketAddress(ip.substring(0, i), Integer.parseInt(ip.substring(i + 1)));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                __read(address);
            }
        }, "ReadMessage");
        // A daemon thread does not keep the JVM alive once other threads finish.
        thread.setDaemon(true);
        thread.start();
    }

    private void __read(InetSocketAddress address) {
        Socket socket = new Socket();
        DataInputStream in;
        try {
            socket.connect(address);
            in = new DataInputStream(socket.getInputStream());
            // Set under the same lock that write uses, so write sees _out and _socket together.
            synchronized (this) {
                _out = new DataOutputStream(socket.getOutputStream());
                _socket = socket;
            }
        } catch (IOException e) {
            logger.error(e);
            __code(SocketCode.ExceptionOnConnect);
            return;
        }
        __code(SocketCode.Connect);
        try {
            while (true) {
                // The length counts the flag byte, so a length of 101 means one flag byte and a
                // 100-byte body.
                byte[] body = new byte[in.readInt() - 1];
                boolean compressed = in.readByte() == 1;
                in.readFully(body);
                __receive(TObject.newFromBinaryData(compressed ? Utils.uncompress(new ByteArrayInputStream(body)) : body));
            }
        } catch (IOException e) {
            // After disconnect() the socket is no longer current and the close is not the server's.
            if (_socket == socket) {
                _socket = null;
                __code(SocketCode.DisconnectByServer);
            }
        }
    }

    /**
     * A packet with a request id is the reply to that request; one without is a server event.
     */
    private void __receive(ITObject packet) {
        Integer id = packet.getInt(_Id);
        if (id == null) {
            final Message msg = new Message();
            msg.command = packet.getString(_Command);
            msg.param = packet.getTObject(_Param);
            enqueueActionForDispatch(new Runnable() {
                @Override
                public void run() {
                    _onEvent.action(msg);
                }
            });
            return;
        }
        final Message msg;
        synchronized (_pending) {
            msg = _pending.remove(id);
            // An unknown or already answered id is dropped, and no ping sample is taken.
            if (msg == null) {
                return;
            }
            // The sample runs from the lastTime that write stamped to this reply.
            _pingTotal += System.currentTimeMillis() - msg.lastTime;
            _pingCount++;
        }
        int result = packet.getInt(_Result);
        // As in HttpClient, only result 0 replaces the message's params.
        if (result == 0) {
            msg.param = packet.getTObject(_Param);
            if (msg.useText) {
                msg.textParam = msg.param.toJson();
            }
        }
        // Without a callback, the reply only updates the message's params.
        if (msg.callback != null) {
            final MessageResponse response = new MessageResponse();
            response.messageData = msg;
            response.returnCode = result;
            enqueueActionForDispatch(new Runnable() {
                @Override
                public void run() {
                    msg.callback.action(response);
                }
            });
        }
    }

    private void __code(final SocketCode code) {
        enqueueActionForDispatch(new Runnable() {
            @Override
            public void run() {
                _onConnect.action(code);
            }
        });
    }

    @Override
    public void disconnect() {
        Socket socket = _socket;
        // Clearing _socket before closing makes the reader's catch see that its socket is no
        // longer current.
        _socket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        // Queued even when no socket existed.
        __code(SocketCode.Disconnect);
    }

    private void enqueueActionForDispatch(Runnable action) {
        synchronized (_actionQueue) {
            _actionQueue.offer(action);
        }
    }

    @Override
    public void processEvent() {
        while (true) {
            Runnable myAction;
            synchronized (_actionQueue) {
                if (_actionQueue.size() > 0) {
                    myAction = _actionQueue.poll();
                } else {
                    return;
                }
            }
            // Actions run outside the lock, so a callback can queue more actions or write;
            // anything queued meanwhile runs in this same call.
            myAction.run();
        }
    }

    /**
     * Text messages are parsed from textParam as HttpClient does. Without a connection, or when the
     * write fails, the message is dropped and its callback never runs.
     */
    @Override
    public void write(Message msg) {
        // Text is converted only when no params object was supplied; unparsable text becomes an
        // empty object.
        if (msg.useText && msg.param == null) {
            if (StringUtil.isEmpty(msg.textParam)) {
                msg.param = TObject.newInstance();
            } else {
                try {
                    msg.param = TObject.newFromJsonData(msg.textParam);
                } catch (Exception e) {
                    msg.param = TObject.newInstance();
                }
            }
        }
        ITObject packet = TObject.newInstance();
        packet.putString(_Command, msg.command);
        packet.putString(_Session, _session_id);
        packet.putTObject(_Param, msg.param);
        synchronized (_pending) {
            // The id is taken and the message registered before sending, so a reply that comes
            // back quickly finds its entry.
            packet.putInt(_Id, ++_nextId);
            msg.lastTime = System.currentTimeMillis();
            _pending.put(_nextId, msg);
        }
        ByteArray buff = new ByteArray(packet.toBinary());
        // Compressed only when the packet is larger than the client's threshold; e.g. a 2000-byte
        // packet with a threshold of 1024 is sent with flag 1.
        boolean compressed = buff.bytes().length > _client.getProtocolCompression();
        if (compressed) {
            buff.compress();
        }
        byte[] bytes = buff.bytes();
        synchronized (this) {
            if (_socket == null) {
                logger.error("not connected, " + msg.command + " dropped");
                return;
            }
            try {
                // As the reader expects, the length counts the flag byte as well as the body.
                _out.writeInt(bytes.length + 1);
                _out.writeByte(compressed ? 1 : 0);
                _out.write(bytes);
                _out.flush();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    @Override
    public TaurusClient.ConnectionProtocol getProtocol() {
        return TaurusClient.ConnectionProtocol.Tcp;
    }

    @Override
    public void setOnConnect(ICallback<SocketCode> onConnect) {
        _onConnect = onConnect;
    }

    @Override
    public void setOnEvent(ICallback<Message> onEvent) {
        _onEvent = onEvent;
    }

    /**
     * Mean milliseconds from a request to its reply; 0 before any reply.
     */
    @Override
    public int getAveragePingTime() {
        synchronized (_pending) {
            // Integer division truncates: 250 ms over 3 replies gives 83.
            return _pingCount == 0 ? 0 : (int) (_pingTotal / _pingCount);
        }
    }

    @Override
    public String getSession() {
        return _session_id;
    }

    @Override
    public void setSession(String session) {
        _session_id = session;
    }
}
