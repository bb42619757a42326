/*
 * Carries TaurusClient requests over HTTP. write starts a new thread per Message; that thread
 * wraps the param with the session id and protocol version, serializes and compresses it, POSTs it
 * to the base URL plus the command, and decodes the compressed binary reply. The result is never
 * handed straight back: a Runnable that invokes the Message callback is queued, and it runs only
 * when processEvent is called, so callbacks execute on the thread that pumps
 * NetManager.processEvents.
 */
package com.zenmedex.taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.ByteArray;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class HttpClient implements ISocketLayer {

    private static final Logger logger = Logger.getLogger(HttpClient.class);
    private static final byte[] NULL_BYTES = new byte[0];
    private static final String _Method = "POST";
    private static final String _ContentTypeName = "Content-Type";
    private static final String _ContentType = "application/octet-stream";
    private static final String _Result = "$r";
    private static final String _Param = "$p";
    private static final String _Session = "$s";
    private static final String _Version = "$v";
    /**
     * Base address; the command is appended with no separator, so this must already end with
     * whatever the server's paths expect before the command name.
     */
    String _url;
    String _session_id = "";
    /**
     * Filled by request threads and drained by processEvent, so every access goes through its
     * monitor.
     */
    final Queue<Runnable> _actionQueue = new LinkedList<Runnable>();

    public HttpClient(String url) {
        this._url = url;
    }

    private void __sendMsg(Message msg) {
        byte[] bytes = NULL_BYTES;
        ITObject _data = TObject.newInstance();
        _data.putString(_Session, _session_id);
        _data.putInt(_Version, NetManager.VERSION);
        // In text mode a missing param is rebuilt from textParam: empty text gives an empty
        // object, and JSON that fails to parse also falls back to an empty object instead of
        // failing the request.
        if (msg.useText) {
            if (msg.param == null) {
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
        }
        _data.putTObject(_Param, msg.param);

        ByteArray buff = new ByteArray(_data.toBinary());
        // A compression failure is only logged, and the request still goes out with whatever bytes
        // the buffer then holds.
        try {
            buff.compress();
        } catch (Exception e) {
            logger.error(e);
        }

        bytes = buff.bytes();
        __requestAsync(msg, bytes);
    }

    private void __requestAsync(Message msg, byte[] bytes) {
        OutputStream out = null;
        InputStream in = null;
        // Starts at 500 and stays there for any non-200 HTTP status or a null decoded body;
        // otherwise it becomes the server's $r value.
        int code = 500;

        HttpURLConnection conn = null;
        try {
            URL realUrl = new URL(_url + msg.command);
            conn = (HttpURLConnection) realUrl.openConnection();
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty(_ContentTypeName, _ContentType);
            // Both timeouts below are NetManager.TIMEOUT_TIME seconds times 1000, so the default
            // 10 gives 10000 ms.
            conn.setUseCaches(false);
            // 默认是 GET方式
            conn.setRequestMethod(_Method);
            // 设置连接超时时间
            conn.setConnectTimeout(NetManager.TIMEOUT_TIME * 1000);
            // 设置读取超时时间
            conn.setReadTimeout(NetManager.TIMEOUT_TIME * 1000);

            // 执行连接
            conn.connect();
            // 将数据输出(对方相应获取)
            out = conn.getOutputStream();
            out.write(bytes);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                bytes = Utils.uncompress(in);
                if (bytes != null) {
                    ITObject tem = TObject.newFromBinaryData(bytes);
                    int result = tem.getInt(_Result);
                    // Only result 0 replaces msg.param with the reply's $p and refreshes textParam
                    // in text mode; any other result keeps the request's own param, and the number
                    // itself becomes the return code.
                    if (result == 0) {
                        ITObject _param = tem.getTObject(_Param);
                        msg.param = _param;
                        if (msg.useText) {
                            msg.textParam = _param.toJson();
                        }
                    }
                    code = result;
                }
            }
        } catch (SocketTimeoutException e) {
            logger.error(e);
            code = 102;
        } catch (ConnectException ex) {
            logger.error(ex);
            code = 101;
        } catch (Exception ex) {
            logger.error(ex);
            code = 500;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex1) {
                logger.error(ex1);
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex2) {
                logger.error(ex2);
            }
            if (conn != null) {
                conn.disconnect();
            }

        }

        // Without a callback the outcome is dropped; with one, the response is built here on the
        // request thread but reaches the caller only through the action queue.
        if (msg.callback != null) {
            final MessageResponse response = new MessageResponse();
            response.messageData = msg;
            response.returnCode = code;
            enqueueActionForDispatch(new Runnable() {
                @Override
                public void run() {
                    msg.callback.action(response);
                }
            });
        }
    }

    /**
     * HTTP keeps no persistent link, so connect and disconnect do nothing, and TaurusClient marks
     * Web clients connected at construction.
     */
    @Override
    public void connect(String ip, String game) {

    }

    @Override
    public void disconnect() {
    }

    private void enqueueActionForDispatch(Runnable action) {
        synchronized (_actionQueue) {
            _actionQueue.offer(action);
        }
    }

    /**
     * Runs queued callbacks on the calling thread until the queue is empty; the lock is released
     * before each run, so a callback can enqueue more work without blocking.
     */
    @Override
    public void processEvent() {
        while (true) {
            Runnable myAction;

            // This will work as long as there is only one thread polling on this function.
            synchronized (_actionQueue) {
                if (_actionQueue.size() > 0) {
                    myAction = _actionQueue.poll();
                } else {
                    return;
                }
            }

            myAction.run();

        }
    }

    /**
     * Each call starts a fresh thread, so several requests can be in flight at once and their
     * callbacks may be queued in any order.
     */
    @Override
    public void write(final Message msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                __sendMsg(msg);
            }
        }).start();
    }

    @Override
    public int getAveragePingTime() {
        return 1000;
    }

    @Override
    public void setSession(String session) {
        _session_id = session == null ? "" : session;
    }

    @Override
    public String getSession() {
        return _session_id;
    }

    /**
     * Connection and push callbacks are discarded, so a Web client never raises connect or onevent
     * events.
     */
    @Override
    public void setOnConnect(ICallback<SocketCode> onConnect) {
        
    }

    @Override
    public void setOnEvent(ICallback<Message> onEvent) {
        
    }

    @Override
    public TaurusClient.ConnectionProtocol getProtocol() {
        return TaurusClient.ConnectionProtocol.Web;
    }
}
