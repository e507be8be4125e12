/*
 * Encodes and decodes an application version record: a 4-byte total length, app_id, three strings
 * (app_lang, channel, ext) and three version bytes. Each string is written as a 4-byte byte count
 * followed by its bytes. writeBytes writes the fields in a fixed order and fills in the total once
 * it is known. readBytes reads the same order and stops once its running count reaches the
 * declared total, so an encoding that ends after any field is still accepted. Any change to the
 * field order must be made in both methods.
 */
package us.brivitra.net.message;

import java.io.ByteArrayOutputStream;

public class AppVersionInfo implements MessageBody {
        public long app_id;
        public String app_lang;
        public String channel;
        public short major_version;
        public short minor_version;
        public short revision_version;

        public String ext;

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
            // A total of 4 means only the length field is present, so no field is assigned by this
            // call.
            if (4 == total) {
                return 4;
            }
            result = 4;
            app_id = buff.getUnsignedInt();
            result += 4;
            if (8 == total) {
                return 8;
            }
            len = (int)buff.getUnsignedInt();
            // Set to empty before reading so that a zero length gives "" instead of leaving the
            // field's previous value.
            app_lang = "";
            if(len > 0){
                app_lang = readString(buff, len);
                result += len;
            }
            result += 4;
            // Each check like this lets the encoding end after the field just read; the fields
            // after it keep whatever values they had.
            if (result == total) {
                return result;
            }
            len = (int)buff.getUnsignedInt();
            channel = "";
            if(len > 0){
                channel = readString(buff, len);
                result += len;
            }
            result += 4;
            if (result == total) {
                return result;
            }
            major_version = buff.getUnsignedByte();
            result += 1;
            if (result == total) {
                return result;
            }
            minor_version = buff.getUnsignedByte();
            result += 1;
            if (result == total) {
                return result;
            }
            revision_version = buff.getUnsignedByte();
            result += 1;
            if (result == total) {
                return result;
            }
            len = (int)buff.getUnsignedInt();
            ext = "";
            if(len > 0){
                ext = readString(buff, len);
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
        int result = 0;
        try{
            // pos marks where the length placeholder goes, so it can be overwritten once result
            // holds the full size.
            pos = buff.position();
            result += 4;
            // placeholder for the total length, patched at the end
            buff.putInt(0);
            buff.putUnsignedInt(app_id);
            result += 4;
            // getBytes uses the platform default charset, so the prefix is a byte count, not a
            // character count.
            byte[] array = app_lang.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            array = channel.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            buff.putUnsignedByte(major_version);
            result += 1;
            buff.putUnsignedByte(minor_version);
            result += 1;
            buff.putUnsignedByte(revision_version);
            result += 1;
            array = ext.getBytes();
            buff.putUnsignedInt(array.length);
            result += 4;
            buff.putBytes(array);
            result += array.length;
            // The position is saved and restored around the patch so that later writes go after
            // the body and not over it. Example: app_lang "en" with empty channel and ext gives
            // 4+4+6+4+3+4 = 25.
            int curPos = buff.position();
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
