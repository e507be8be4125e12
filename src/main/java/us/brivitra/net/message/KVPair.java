/*
 * Encodes a key/value pair of strings as a length-prefixed body: a 4-byte total, then each string
 * as a 4-byte byte count and its bytes. Reading may stop after key when the total says the body
 * ends there.
 */
package us.brivitra.net.message;

import java.io.ByteArrayOutputStream;

public class KVPair implements MessageBody {
    public String key;
    public String value;

    /**
     * Reads len bytes in pieces no larger than 8192 and decodes them with the platform default
     * charset. For len 20000 it reads 8192, then 8192, then makes a 3616-byte array for the rest.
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
            // A total of 4 means an empty body, so key and value are not assigned.
            if (4 == total) {
                return 4;
            }
            result = 4;
            len = (int) buff.getUnsignedInt();
            key = "";
            if (len > 0) {
                key = readString(buff, len);
                result += len;
            }
            result += 4;
            // When the total ends after key, value keeps whatever it held before this call.
            if (result == total) {
                return result;
            }
             len = (int)buff.getUnsignedInt();
            value = "";
            if(len > 0){
                value = readString(buff, len);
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
            // The count starts at 4 for the total field that the placeholder reserves.
            result += 4;
            pos = buff.position();
            // placeholder for the total length, patched at the end
            buff.putInt(0);
            byte []array = key.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = value.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            // The size is patched at pos and then the position is restored. Example: key "id" and
            // value "7" give 4 + 6 + 5 = 15.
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
