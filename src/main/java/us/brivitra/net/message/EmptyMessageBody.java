/*
 * A body with no payload: both methods ignore buff and report zero bytes.
 */
package us.brivitra.net.message;

public class EmptyMessageBody implements MessageBody {
    @Override
    public int readBytes(ByteBuffer buff) {
        return 0;
    }

    @Override
    public int writeBytes(ByteBuffer buff) {
        return 0;
    }
}
