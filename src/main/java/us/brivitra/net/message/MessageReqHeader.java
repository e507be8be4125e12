/*
 * Request header made of five unsigned-int fields, always reported as 20 bytes. On the wire
 * cmdSrcId comes before cmdSession, so readBytes and writeBytes must keep that order.
 */
package us.brivitra.net.message;

public class MessageReqHeader extends MessageHeader {
        public long cmdSession;
        public long cmdSrcId;

    public int readBytes(ByteBuffer buff){
        cmdNum = buff.getUnsignedInt();
        cmdSeq = buff.getUnsignedInt();
        cmdReserve = buff.getUnsignedInt();
        cmdSrcId = buff.getUnsignedInt();
        cmdSession = buff.getUnsignedInt();

        return 20;
    }

    public int writeBytes(ByteBuffer buff){

        buff.putUnsignedInt(cmdNum);
        buff.putUnsignedInt(cmdSeq);
        buff.putUnsignedInt(cmdReserve);
        buff.putUnsignedInt(cmdSrcId);
        buff.putUnsignedInt(cmdSession);

        return 20;
    }
}
