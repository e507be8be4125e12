/*
 * Round-trips the channel-config query request and response through their writeBytes and readBytes
 * methods and through the little-endian ByteBuffer. The tests check the frame layout and the cases
 * where the reader gives -1. request and response build fully filled messages. responseFrame
 * writes a response as the server sends it: it reserves a four-byte length, writes the header and
 * body, and may add padding. It then moves back to overwrite the length and returns to the end.
 * Each test reads the bytes back into fresh objects, then either compares the fields or expects -1
 * from malformed input.
 */
package us.brivitra.net.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelConfigMessageTest {

    private static KVPair pair(String key, String value) {
        KVPair p = new KVPair();
        p.key = key;
        p.value = value;
        return p;
    }

    /**
     * Every string the request writes is set, with empty strings where no value matters, because a
     * null field makes writeBytes fail, as requestWithAMissingFieldWritesNothing shows.
     */
    private static QueryChannelConfigRequest request() {
        QueryChannelConfigRequest req = new QueryChannelConfigRequest();
        req.header().cmdSeq = 5;
        req.header().cmdSrcId = 7;
        req.header().cmdSession = 9;
        QueryChannelConfigRequest.QueryChannelConfigReqBody b = req.body();
        b.auth_key = "A0123";
        DeviceInfo d = b.device_info;
        d.device_id = "dev-1";
        d.locale = d.language = d.imei = d.ip = d.mac = "";
        d.model = "Pixel";
        d.os = "android15";
        d.idfa = "ad-id";
        // 3000000001 is above Integer.MAX_VALUE (2147483647), so the round trip checks that app_id
        // is not cut down to a signed int.
        b.version_info.app_id = 3000000001L;
        b.version_info.app_lang = "en";
        b.version_info.channel = "google";
        b.version_info.major_version = 1;
        b.version_info.minor_version = 0;
        b.version_info.revision_version = 200;
        b.version_info.ext = "";
        b.code = "";
        b.is_wifi = true;
        return req;
    }

    /** A response frame as the channel-config server sends it: length, header, body. */
    private static byte[] responseFrame(QueryChannelConfigResponse resp, int extraBodyBytes) {
        // 10 KB is the buffer's starting capacity.
        ByteBuffer buf = new ByteBuffer(1024 * 10, "LITTLE_ENDIAN");
        // The zero holds the place of the length, which is only known once the header and body
        // have been written.
        buf.putInt(0);
        // size counts the 4 length bytes plus the byte counts that the header and body writeBytes
        // calls return.
        int size = 4 + resp.header().writeBytes(buf) + resp.body().writeBytes(buf);
        // The padding is counted in the length patched below, so the declared length exceeds what
        // the header and body use by extraBodyBytes.
        buf.putBytes(new byte[extraBodyBytes]);
        int end = buf.position();
        // The position goes back to offset 0 to overwrite the placeholder, then returns to the
        // saved end so the frame's tail is not lost.
        buf.resetPosition();
        buf.putUnsignedInt(size + extraBodyBytes);
        buf.resetPosition(end);
        return buf.toBytes();
    }

    private static QueryChannelConfigResponse response() {
        QueryChannelConfigResponse resp = new QueryChannelConfigResponse();
        QueryChannelConfigResponse.QueryChannelConfigRespBody b = resp.body();
        b.channel_params.add(pair("payType", "google"));
        b.channel_params.add(pair("lang", "en"));
        PayProductInfo p = new PayProductInfo();
        p.id = "gem_60";
        p.name = "60 gems";
        p.describe = "";
        p.currency = "USD";
        p.amount = 0.99;
        p.amount_usd = 0.99;
        p.coin = 60;
        p.type = "";
        p.discount = "10%";
        b.channel_products.add(p);
        b.entryserver_ip = "127.0.0.1";
        b.entryserver_port = 65001;
        b.app_langs.add(pair("en", "English"));
        b.bbs_url = "";
        b.is_enable = true;
        PayProductExtInfo ext = new PayProductExtInfo();
        ext.id = "gem_60";
        ext.cp_product_id = "cp.gem60";
        ext.history_discount = "5%";
        b.channel_products_ext.add(ext);
        return resp;
    }

    @Test
    public void requestIsFramedAsLengthHeaderAndBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing to a stream returns the number of bytes written, which must equal the frame's
        // full size.
        int written = request().writeBytes(out);
        byte[] frame = out.toByteArray();

        assertEquals(frame.length, written);
        ByteBuffer buf = new ByteBuffer(1024 * 10, "LITTLE_ENDIAN");
        buf.putBytes(frame);
        buf.resetPosition();
        // The length prefix counts the whole frame, its own 4 bytes included.
        assertEquals(frame.length, buf.getUnsignedInt());
        MessageReqHeader header = new MessageReqHeader();
        // The request header is 20 bytes, and the request sets cmdNum 1790 itself, since the test
        // never assigns it.
        assertEquals(20, header.readBytes(buf));
        assertEquals(1790, header.cmdNum);
        assertEquals(5, header.cmdSeq);
        assertEquals(7, header.cmdSrcId);
        assertEquals(9, header.cmdSession);

        QueryChannelConfigRequest.QueryChannelConfigReqBody body = new QueryChannelConfigRequest().body();
        // The body takes the rest: frame.length minus 4 length bytes minus 20 header bytes.
        assertEquals(frame.length - 24, body.readBytes(buf));
        assertEquals("A0123", body.auth_key);
        assertEquals("Pixel", body.device_info.model);
        assertEquals("ad-id", body.device_info.idfa);
        assertEquals(3000000001L, body.version_info.app_id);
        assertEquals("google", body.version_info.channel);
        assertEquals(200, body.version_info.revision_version);
        assertTrue(body.is_wifi);
        // The position at the frame's end shows that reading the header and body used every byte.
        assertEquals(frame.length, buf.position());
    }

    @Test
    public void requestWithAMissingFieldWritesNothing() {
        QueryChannelConfigRequest req = request();
        req.body().code = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // -1 with an empty stream means a failed write sends no part of a frame.
        assertEquals(-1, req.writeBytes(out));
        assertEquals(0, out.size());
    }

    @Test
    public void responseFrameReadsBackItsListsStringsNumbersAndFlags() {
        byte[] frame = responseFrame(response(), 0);
        QueryChannelConfigResponse read = new QueryChannelConfigResponse();

        // The return value is the number of bytes read, which must equal the frame's declared
        // length.
        assertEquals(frame.length, read.readBytes(new ByteArrayInputStream(frame)));
        assertEquals(0, read.header().cmdResult);
        QueryChannelConfigResponse.QueryChannelConfigRespBody b = read.body();
        assertEquals(2, b.channel_params.size());
        assertEquals("lang", b.channel_params.get(1).key);
        assertEquals("en", b.channel_params.get(1).value);
        PayProductInfo p = b.channel_products.get(0);
        assertEquals("gem_60", p.id);
        assertEquals("60 gems", p.name);
        assertEquals(0.99, p.amount_usd, 0);
        assertEquals(60, p.coin);
        assertEquals("10%", p.discount);
        assertEquals("127.0.0.1", b.entryserver_ip);
        assertEquals(65001, b.entryserver_port);
        assertEquals("English", b.app_langs.get(0).value);
        assertEquals("", b.bbs_url);
        assertTrue(b.is_enable);
        assertEquals("cp.gem60", b.channel_products_ext.get(0).cp_product_id);
        assertEquals("5%", b.channel_products_ext.get(0).history_discount);
    }

    @Test
    public void productRecordSkipsFieldsItDoesNotKnow() {
        ByteBuffer buf = new ByteBuffer(64, "LITTLE_ENDIAN");
        PayProductInfo sent = response().body().channel_products.get(0);
        // The product record begins with its own length field, which the patch at offset 0 below
        // overwrites.
        int size = sent.writeBytes(buf);
        // Three bytes the record does not define are appended, and the record's length is patched
        // to take them in.
        buf.putBytes(new byte[] {1, 2, 3});
        int end = buf.position();
        buf.resetPosition();
        buf.putUnsignedInt(size + 3);
        buf.resetPosition(end);
        // A second record follows that is only a length of 4, so it has no fields.
        buf.putUnsignedInt(4);
        buf.resetPosition();

        // The first read returns size + 3, so the unknown bytes are skipped, and the second read
        // starts at the empty record, which returns 4.
        assertEquals(size + 3, new PayProductInfo().readBytes(buf));
        assertEquals(4, new PayProductInfo().readBytes(buf));
    }

    @Test
    public void failedResponseCarriesNoBody() {
        QueryChannelConfigResponse resp = new QueryChannelConfigResponse();
        resp.header().cmdResult = 3;
        ByteBuffer buf = new ByteBuffer(64, "LITTLE_ENDIAN");
        // The declared length 20 covers only the length field and the header, with no body bytes.
        buf.putUnsignedInt(20);
        resp.header().writeBytes(buf);
        QueryChannelConfigResponse read = new QueryChannelConfigResponse();

        // A nonzero cmdResult with no body reads as complete, so the body keeps its defaults: no
        // params and is_enable false.
        assertEquals(20, read.readBytes(new ByteArrayInputStream(buf.toBytes())));
        assertEquals(3, read.header().cmdResult);
        assertTrue(read.body().channel_params.isEmpty());
        assertFalse(read.body().is_enable);
    }

    @Test
    public void readerRejectsWrongCommandBadLengthAndTruncatedStream() {
        QueryChannelConfigResponse wrongCmd = response();
        // 1790 is the request's command number, and a response that carries it is rejected.
        wrongCmd.header().cmdNum = 1790;
        assertEquals(-1, new QueryChannelConfigResponse().readBytes(new ByteArrayInputStream(responseFrame(wrongCmd, 0))));

        byte[] padded = responseFrame(response(), 3);
        // Three padding bytes counted in the length leave bytes the body does not use, and the
        // reader returns -1.
        assertEquals(-1, new QueryChannelConfigResponse().readBytes(new ByteArrayInputStream(padded)));

        byte[] frame = responseFrame(response(), 0);
        // Cutting 5 bytes ends the stream before the declared length is reached.
        byte[] truncated = Arrays.copyOf(frame, frame.length - 5);
        assertEquals(-1, new QueryChannelConfigResponse().readBytes(new ByteArrayInputStream(truncated)));

        // A length of 4 declares a frame that has no room for a header.
        assertEquals(-1, new QueryChannelConfigResponse().readBytes(new ByteArrayInputStream(new byte[] {4, 0, 0, 0})));
    }

    @Test
    public void bufferPatchesInPlaceAndSkipsForward() {
        // The starting capacity is 4, and the 14 bytes written below require the buffer to grow.
        ByteBuffer buf = new ByteBuffer(4, "LITTLE_ENDIAN");
        buf.putInt(0);
        // Stored little-endian, the short comes out as EF then BE at offsets 4 and 5.
        buf.putUnsignedShort((short) 0xBEEF);
        buf.putDouble(1.5);
        int end = buf.position();
        buf.resetPosition();
        // 0xFFFFFFFE is above the int range, so it is passed as a long; written over offset 0, it
        // gives the bytes FE FF FF FF.
        buf.putUnsignedInt(0xFFFFFFFEL);
        buf.resetPosition(end);
        byte[] bytes = buf.toBytes();

        // 14 bytes are the 4-byte int, the 2-byte short and the 8-byte double.
        assertEquals(14, bytes.length);
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xEF, (byte) 0xBE},
                Arrays.copyOf(bytes, 6));
        buf.resetPosition();
        assertEquals(0xFFFFFFFEL, buf.getUnsignedInt());
        // The double begins at offset 6, after the int and the short.
        buf.resetPosition(6);
        assertEquals(1.5, buf.getDouble(), 0);
    }
}
