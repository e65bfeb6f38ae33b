/*
 * Keeps one framed TCP connection to the push server, shared through a singleton: open replaces
 * any current Link thread, send hands bytes to it, and close ends it. Each Link connects, flushes
 * the frames queued while it was connecting, then reads frames in a loop and gives each to the
 * receive listener. State only moves from CONNECTING or CONNECTED to CLOSED or LOST, each change
 * is made under the Link's lock, and so a link reports at most one ending.
 */
package com.welvaren.push;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

//与推送服务器的唯一 TCP 连接，每帧为 4 字节大端长度加一条消息
public class ConnCtrl {
    /**
     * A link reports 2 when opened and 3 once connected. It then reports 4 when closed or when its
     * connect fails, or 5 when the read loop fails.
     */
    static final int CONNECTING = 2;
    static final int CONNECTED = 3;
    static final int CLOSED = 4;
    static final int LOST = 5;

    private static final int CONNECT_TIMEOUT = 30 * 1000;

    private static ConnCtrl instance;

    private volatile Link link;

    public interface OnStatusChangedListener {
        void onStatusChanged(int state, String msg);
    }

    public interface OnReceiveListener {
        void onReceive(byte[] buf, int offset, int len);
    }

    public static synchronized ConnCtrl getInstance() {
        if (instance == null) {
            instance = new ConnCtrl();
        }
        return instance;
    }

    //丢掉已有连接（不再通知它的状态），在新线程上连接 host:port
    public synchronized void open(String host, int port, OnStatusChangedListener statusListener,
                                  OnReceiveListener receiveListener) {
        if (link != null) {
            link.end(CLOSED, null);
        }
        link = new Link(host, port, statusListener, receiveListener);
        // This is reported on the caller's thread before the Link thread starts, so CONNECTING
        // always comes before that link's other reports.
        statusListener.onStatusChanged(CONNECTING, "connecting " + host + ":" + port);
        link.start();
    }

    //连接中发送的帧在连上后发出，关闭后的帧丢弃
    public void send(byte[] data) {
        // The field is read once into a local, so a concurrent close that nulls it cannot land
        // between the check and the call.
        Link current = link;
        if (current != null) {
            current.send(data);
        }
    }

    public synchronized void close() {
        if (link != null) {
            link.end(CLOSED, "closed");
            link = null;
        }
    }

    private static class Link extends Thread {
        private final String host;
        private final int port;
        private final OnStatusChangedListener statusListener;
        private final OnReceiveListener receiveListener;
        private final List<byte[]> pending = new ArrayList<>();
        /**
         * The socket exists from construction, so end can close it while run is still blocked in
         * connect, which makes that connect throw.
         */
        private final Socket socket = new Socket();
        private DataOutputStream out;
        private int state = CONNECTING;

        Link(String host, int port, OnStatusChangedListener statusListener, OnReceiveListener receiveListener) {
            super("push-conn " + host + ":" + port);
            setDaemon(true);
            this.host = host;
            this.port = port;
            this.statusListener = statusListener;
            this.receiveListener = receiveListener;
        }

        @Override
        public void run() {
            DataInputStream in;
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                synchronized (this) {
                    // end may run after connect succeeds; it has already closed the socket and
                    // made any report, so the thread exits quietly.
                    if (state != CONNECTING) {
                        return;
                    }
                    out = new DataOutputStream(socket.getOutputStream());
                    state = CONNECTED;
                    // Frames queued by send go out first and in order, before any later send can
                    // take the lock.
                    for (byte[] data : pending) {
                        write(data);
                    }
                    pending.clear();
                    statusListener.onStatusChanged(CONNECTED, "connected " + host + ":" + port);
                }
            } catch (IOException e) {
                end(CLOSED, "connect failed : " + e);
                return;
            }
            try {
                while (true) {
                    // readInt and readFully block until the whole frame is in, however its bytes
                    // were split or joined across reads.
                    byte[] buf = new byte[in.readInt()];
                    in.readFully(buf);
                    synchronized (this) {
                        // A link ended by open or close drops a frame it read in the meantime
                        // instead of delivering it.
                        if (state != CONNECTED) {
                            return;
                        }
                    }
                    receiveListener.onReceive(buf, 0, buf.length);
                }
            } catch (IOException e) {
                // After close or open, this throw comes from the already closed socket, and end
                // ignores it because the state has already left CONNECTING and CONNECTED.
                end(LOST, "link lost : " + e);
            }
        }

        synchronized void send(byte[] data) {
            if (state == CONNECTING) {
                // run flushes this queue once connected. After the link ends, a frame matches
                // neither branch and is dropped.
                pending.add(data);
            } else if (state == CONNECTED) {
                write(data);
            }
        }

        /**
         * Only called under the Link lock with state CONNECTED, so out is set and frames from
         * different threads never interleave. A write failure is only logged and leaves the state
         * as it was.
         */
        private void write(byte[] data) {
            try {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                LogUtil.w("PUSH SDK", "send failed : " + e);
            }
        }

        //结束连接；msg 为 null 时不通知
        synchronized void end(int newState, String msg) {
            if (state != CONNECTING && state != CONNECTED) {
                return;
            }
            state = newState;
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.w("PUSH SDK", "close failed : " + e);
            }
            if (msg != null) {
                statusListener.onStatusChanged(newState, msg);
            }
        }
    }
}
