// Stand-in for the channel-config server that MyRequest asks (GameInfo.host:port in the config
// asset): TCP in the binary message protocol of us.brivitra.net.message. It reads one
// QueryChannelConfigRequest (cmd 1790) a connection and answers a QueryChannelConfigResponse
// (cmd 1791) with the channel's params, products and languages; cmdResult 1 for a malformed
// request or auth_key, 2 for an unknown app or channel (no body then).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import us.brivitra.net.message.ByteBuffer;
import us.brivitra.net.message.KVPair;
import us.brivitra.net.message.MessageReqHeader;
import us.brivitra.net.message.MessageRespHeader;
import us.brivitra.net.message.PayProductExtInfo;
import us.brivitra.net.message.PayProductInfo;
import us.brivitra.net.message.QueryChannelConfigRequest;
import us.brivitra.net.message.QueryChannelConfigResponse;

public class ChannelConfigServer {
    public static final int PORT = 47302;
    public static final String CHANNEL = "google";
    public static final int BAD_REQUEST = 1, UNKNOWN = 2;

    /** Starts the server on PORT once per JVM. */
    public static void startOnce() {
        LocalServers.once("channel", PORT, ChannelConfigServer::start);
    }

    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "standin-channel-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-channel-" + port);
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            QueryChannelConfigResponse resp = answer(socket.getInputStream());
            write(resp, socket.getOutputStream());
        } catch (IOException e) {
            System.err.println("channel-config stand-in: " + e);
        }
    }

    /** Reads one request frame: u32 length (itself included), 20-byte header, body. */
    static QueryChannelConfigResponse answer(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] len = new byte[4];
        data.readFully(len);
        long size = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (long) (len[3] & 0xff) << 24;
        QueryChannelConfigResponse resp = new QueryChannelConfigResponse();
        if (size < 24 || size > 65535) {
            resp.header().cmdResult = BAD_REQUEST;
            return resp;
        }
        byte[] frame = new byte[(int) size - 4];
        data.readFully(frame);
        ByteBuffer buf = new ByteBuffer(frame.length, "LITTLE_ENDIAN");
        buf.putBytes(frame);
        buf.resetPosition();
        MessageReqHeader header = new MessageReqHeader();
        header.readBytes(buf);
        resp.header().cmdSeq = header.cmdSeq;
        QueryChannelConfigRequest.QueryChannelConfigReqBody body = new QueryChannelConfigRequest().body();
        if (header.cmdNum != 1790 || body.readBytes(buf) != frame.length - 20
                || body.auth_key == null || !body.auth_key.matches("A[0-9A-Fa-f]{32}")) {
            resp.header().cmdResult = BAD_REQUEST;
        } else if (body.version_info.app_id != EntryServer.APP_ID || !CHANNEL.equals(body.version_info.channel)) {
            resp.header().cmdResult = UNKNOWN;
        } else {
            fill(resp.body());
        }
        return resp;
    }

    /** The channel's config: payment params, the products on sale and the game's languages. */
    private static void fill(QueryChannelConfigResponse.QueryChannelConfigRespBody b) {
        b.channel_params.add(pair("payType", CHANNEL));
        b.channel_params.add(pair("currency", "USD"));
        String[][] products = {{"gem_60", "60 Gems", "0.99", "60"}, {"gem_300", "300 Gems", "4.99", "300"},
                {"gem_980", "980 Gems", "14.99", "980"}};
        for (String[] p : products) {
            PayProductInfo info = new PayProductInfo();
            info.id = p[0];
            info.name = p[1];
            info.describe = "";
            info.currency = "USD";
            info.amount = Double.parseDouble(p[2]);
            info.amount_usd = info.amount;
            info.coin = Long.parseLong(p[3]);
            info.type = "";
            info.discount = "";
            b.channel_products.add(info);
            PayProductExtInfo ext = new PayProductExtInfo();
            ext.id = p[0];
            ext.cp_product_id = "cp." + p[0];
            ext.history_discount = "";
            b.channel_products_ext.add(ext);
        }
        b.entryserver_ip = "localhost";
        b.entryserver_port = EntryServer.PORT;
        b.app_langs.add(pair("vi", "Tiếng Việt"));
        b.app_langs.add(pair("en", "English"));
        b.bbs_url = "";
        b.is_enable = true;
    }

    private static KVPair pair(String key, String value) {
        KVPair p = new KVPair();
        p.key = key;
        p.value = value;
        return p;
    }

    /** Writes the response frame: u32 length, 16-byte header, and the body when cmdResult is 0. */
    static void write(QueryChannelConfigResponse resp, OutputStream out) throws IOException {
        ByteBuffer buf = new ByteBuffer(1024 * 10, "LITTLE_ENDIAN");
        buf.putInt(0);
        int size = 4 + resp.header().writeBytes(buf);
        if (resp.header().cmdResult == 0) {
            size += resp.body().writeBytes(buf);
        }
        int end = buf.position();
        buf.resetPosition();
        buf.putUnsignedInt(size);
        buf.resetPosition(end);
        out.write(buf.toBytes());
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("channel-config stand-in on localhost:" + PORT);
        Thread.currentThread().join();
    }
}
