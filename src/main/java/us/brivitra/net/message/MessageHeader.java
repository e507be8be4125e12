/*
 * Command number, sequence and reserve fields that all headers share; each subclass defines the
 * layout.
 */
package us.brivitra.net.message;

public abstract class MessageHeader {
        public long cmdNum;
        public long cmdSeq;
        public long cmdReserve;

        public abstract int readBytes(ByteBuffer buff);
        public abstract int writeBytes(ByteBuffer buff);
}
