// Stand-in for the push server, which can't be had here: listens on loopback and speaks what
// ConnCtrl speaks (a 4-byte big-endian length, then a RequestMessage or a ResponseMessage).
package stubs;

import com.google.protobuf.ByteString;
import com.welvaren.push.Common;
import com.welvaren.push.PushRequest.RequestMessage;
import com.welvaren.push.PushResponse.ResponseMessage;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServerStub implements Closeable {
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    // the links that asked for messages, with the did and family they gave
    private final Map<Socket, RequestMessage> linked = new ConcurrentHashMap<>();
    private final List<String> queued = new ArrayList<>();
    private final List<RequestMessage> received = new CopyOnWriteArrayList<>();
    private final List<String> acks = new CopyOnWriteArrayList<>();
    private ResponseMessage.Builder next = ResponseMessage.newBuilder();

    public PushServerStub(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(this::accept, "push stand-in " + address + ":" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // kv pairs (name, value, ...) and will_disconnect for the next get-message answer
    public synchronized void answerNext(boolean willDisconnect, String... kvPairs) {
        next.setWillDisconnect(willDisconnect);
        for (int i = 0; i + 1 < kvPairs.length; i += 2) {
            next.addKvPair(Common.makeParameter(kvPairs[i], kvPairs[i + 1]));
        }
    }

    // a message's JSON text to the devices linked now, else kept for the next get-message request
    public synchronized void push(String json) {
        if (linked.isEmpty()) {
            queued.add(json);
            return;
        }
        for (Socket link : linked.keySet()) {
            write(link, ResponseMessage.newBuilder()
                    .setCmd(RequestMessage.RequestCmd.CMD_GET_MESSAGE)
                    .addMsg(ByteString.copyFromUtf8(json)).build());
        }
    }

    // drops every link, as a lost network would
    public void dropLinks() {
        for (Socket link : connections) {
            closeQuietly(link);
        }
    }

    public List<RequestMessage> received() {
        return received;
    }

    // "id push_type" of each acked message
    public List<String> acks() {
        return acks;
    }

    // the get-message request of each device linked now
    public Map<Socket, RequestMessage> linked() {
        return linked;
    }

    @Override
    public void close() {
        closeQuietly(server);
        dropLinks();
    }

    private void accept() {
        try {
            while (true) {
                Socket link = server.accept();
                connections.add(link);
                Thread reader = new Thread(() -> serve(link), "push stand-in link");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket link) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                RequestMessage request = RequestMessage.parseFrom(frame);
                received.add(request);
                answer(link, request);
            }
        } catch (IOException e) {
            // the link is gone
        } finally {
            linked.remove(link);
            connections.remove(link);
            closeQuietly(link);
        }
    }

    private synchronized void answer(Socket link, RequestMessage request) {
        switch (request.getCmd()) {
            case CMD_GET_MESSAGE:
                linked.put(link, request);
                for (String json : queued) {
                    next.addMsg(ByteString.copyFromUtf8(json));
                }
                queued.clear();
                write(link, next.setCmd(RequestMessage.RequestCmd.CMD_GET_MESSAGE).build());
                next = ResponseMessage.newBuilder();
                break;
            case CMD_HEART_BEAT:
                write(link, ResponseMessage.newBuilder().setCmd(RequestMessage.RequestCmd.CMD_HEART_BEAT).build());
                break;
            case CMD_ACK_MESSAGE:
                Map<String, String> kv = Common.kvPairAsMap(request.getKvPairList());
                acks.add(kv.get("id") + " " + kv.get("push_type"));
                break;
            default:
                break;
        }
    }

    private void write(Socket link, ResponseMessage response) {
        try {
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            byte[] data = response.toByteArray();
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closeQuietly(link);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
