/*
 * Encodes and decodes a response header as a fixed 16-byte record: three unsigned 32-bit fields
 * followed by a signed result code.
 */
package us.brivitra.net.message;

public class MessageRespHeader extends MessageHeader {
	public int cmdResult;// 响应结果(为0时才读取消息体)

	@Override
	public int readBytes(ByteBuffer buffer) {
		this.cmdNum = buffer.getUnsignedInt();
		this.cmdSeq = buffer.getUnsignedInt();
		this.cmdReserve = buffer.getUnsignedInt();
		// MyMessage reads a body only when this value is 0.
		this.cmdResult = buffer.getInt();

		return 16;
	}

	@Override
	public int writeBytes(ByteBuffer buffer) {
		buffer.putUnsignedInt(this.cmdNum);
		buffer.putUnsignedInt(this.cmdSeq);
		buffer.putUnsignedInt(this.cmdReserve);
		buffer.putInt(this.cmdResult);

		return 16;
	}
}
