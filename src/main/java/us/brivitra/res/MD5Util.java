/*
 * Computes the MD5 of a file as a lowercase hex string. It memory-maps the file read-only and
 * feeds each mapped region to one MessageDigest. The buffer array and its count are static fields,
 * so every instance shares them.
 */
package us.brivitra.res;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class MD5Util {

    private static MappedByteBuffer[] mappedByteBuffers;
    private static int bufferCount;

    // 计算文件的 MD5
    public String getFileMD5(String filePath) {

        String string = null;
        File file = new File(filePath);
        if (!file.exists())
            return null;

        try {
            char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6',
                    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            FileInputStream in = new FileInputStream(file);
            FileChannel ch = in.getChannel();

            long fileSize = ch.size();
            // A mapped region holds at most Integer.MAX_VALUE bytes, so the file is split. For
            // example, 5,000,000,000 bytes gives ceil(2.33) = 3 regions of 2147483647, 2147483647
            // and 705032706 bytes. An empty file gives 0 regions and the digest of no input.
            bufferCount = (int) Math.ceil(fileSize / (double) (Integer.MAX_VALUE));
            mappedByteBuffers = new MappedByteBuffer[bufferCount];

            long prevPosition = 0;
            long size = Integer.MAX_VALUE;
            for (int i = 0; i < bufferCount; i++) {
                long left = fileSize - prevPosition;
                // Only the last region is shorter; size keeps its full value until fewer bytes
                // than that remain.
                if (left < Integer.MAX_VALUE) {
                    size = left;
                }
                mappedByteBuffers[i] = ch.map(FileChannel.MapMode.READ_ONLY,
                        prevPosition, size);
                prevPosition += size;
            }


            MessageDigest digester = MessageDigest.getInstance("MD5");

            for (int i = 0; i < bufferCount; i++) {
                digester.update(mappedByteBuffers[i]);
            }

            byte[] bytes = digester.digest();
            in.close();
            int l = bytes.length;
            StringBuffer sb = new StringBuffer(2 * l);

            for (int i = 0; i < l; i++) {

                byte b = bytes[i];
                // Masking before the shift drops the sign bits the byte gains when widened to int,
                // so 0xA7 yields 'a' then '7'. The 16 digest bytes give 32 chars.
                char c0 = hexDigits[(b & 0xf0) >> 4];
                char c1 = hexDigits[b & 0xf];

                sb.append(c0);
                sb.append(c1);
            }

            string = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the file is missing or any step threw.
        return string;
    }
}
