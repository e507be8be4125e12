package us.brivitra.net.message;

/**
 * Both methods return the number of bytes consumed or produced, or -1 on failure.
 */
public interface MessageBody {
    public int readBytes(ByteBuffer buff);
    public int writeBytes(ByteBuffer buff);
}
