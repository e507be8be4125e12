/*
 * Encodes and decodes a device record of nine strings as a length-prefixed body. The body starts
 * with a 4-byte total length, and each string follows as a 4-byte byte count and its bytes, in the
 * order device_id, locale, language, model, os, imei, ip, mac, idfa. writeBytes writes a zero
 * placeholder first and overwrites it with the final size. readBytes reads the same order and
 * stops as soon as its running count equals that total, so a sender may leave off any number of
 * trailing strings. The two methods must keep the same order.
 */
package us.brivitra.net.message;

import java.io.ByteArrayOutputStream;

public class DeviceInfo implements MessageBody {
        public String device_id;
        public String locale;
        public String language;
        public String model;
        public String os;
        public String imei;
        public String ip;
        public String mac;
        public String idfa;

    /**
     * Reads exactly len bytes in chunks of at most 8192 and decodes them with the platform default
     * charset. Callers only pass len > 0.
     */
    private static String readString(ByteBuffer buff, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(len, 8192)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            buff.getBytes(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return new String(out.toByteArray());
    }

    @Override
    public int readBytes(ByteBuffer buff) {
        int result = 0;
        int len = 0;
        int total = 0;
        try {
            // leading field holds the total encoded length, itself included
            total = (int)buff.getUnsignedInt();
            // A total of 4 means the body is empty, and none of the nine strings is assigned.
            if (4 == total) {
                return 4;
            }
            result = 4;
            len = (int) buff.getUnsignedInt();
            // Set to empty first, so a zero length gives "" and not the value from an earlier
            // read.
            device_id = "";
            if (len > 0) {
                device_id = readString(buff, len);
                result += len;
            }
            result += 4;
            // Early stop example: a total of 11 with device_id "abc" is 4 + (4+3) = 11, so only
            // device_id is read and the other eight fields are left unchanged.
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            locale = "";
            if(len > 0){
                locale = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            language = "";
            if(len > 0){
                language = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            model = "";
            if(len > 0){
                model = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            os = "";
            if(len > 0){
                os = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            imei = "";
            if(len > 0){
                imei = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            ip = "";
            if(len > 0){
                ip = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            mac = "";
            if(len > 0){
                mac = readString(buff, len);
                result += len;
            }

            result += 4;
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            idfa = "";
            if(len > 0){
                idfa = readString(buff, len);
                result += len;
            }

            result += 4;
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    @Override
    public int writeBytes(ByteBuffer buff) {
                int pos = 0;
        int curPos = 0;
        int result = 0;
        try{
            // These 4 bytes are the total-length field itself, and readBytes also counts them in
            // total.
            result += 4;
            pos = buff.position();
            // placeholder for the total length, patched at the end
            buff.putInt(0);
            // All nine fields must be non-null here. A null makes getBytes throw, which returns -1
            // after the placeholder and the earlier fields are already in buff.
            byte []array = device_id.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = locale.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = language.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = model.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = os.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = imei.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = ip.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = mac.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = idfa.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            // The position is restored after the patch so that later writes append after the body.
            // With all strings empty, the size is 4 + 9*4 = 40.
            curPos = buff.position();
            buff.resetPosition(pos);
            buff.putUnsignedInt(result);

            buff.resetPosition(curPos);
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        return result;
    }
}
