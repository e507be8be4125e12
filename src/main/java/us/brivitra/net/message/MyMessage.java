/*
 * Frames one message on a stream as a 4-byte length prefix, then a header, then a body, serialized
 * through a ByteBuffer created in little-endian order. Subclasses must set number, header and body
 * before either method runs. writeBytes stamps number into the header, and readBytes rejects a
 * frame whose header command differs from it. Both methods return -1 on any failure, including
 * caught exceptions.
 */
package us.brivitra.net.message;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 我的消息抽象类
 */
public abstract class MyMessage {
	protected MessageHeader header;
	protected MessageBody body;
	protected int number;// 消息的mark

	/**
	 * 获取消息的mark
	 */
	public int getNumber() {
		return this.number;
	}

	/**
	 * 从网络中读取消息
	 */
	public int readBytes(InputStream is) {
		try {
			ByteBuffer byteBuffer = new ByteBuffer(1024 * 10, "LITTLE_ENDIAN");
			// 读取消息的长度(只取低16位)
			int b1 = is.read();
			int b2 = is.read();
			int b3 = is.read();
			int b4 = is.read();
			int msgSize;
			if ("LITTLE_ENDIAN".equals(byteBuffer.getOrder())) {
				// Only the low 16 bits of the prefix are kept, so bytes 01 00 01 00 give 65537 &
				// 0xffff = 1; the size counts the 4 prefix bytes themselves.
				msgSize = (int) (((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24)) & 0xffffL);
			} else {
				msgSize = (int) (((b4 & 0xff) | ((b3 & 0xff) << 8) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 24)) & 0xffffL);
			}

			if (msgSize <= 4) {
				return -1;
			}

			// 读取消息
			int lenRead = 0;
			// A single read may return fewer bytes than asked, so the loop continues; a prefix of
			// 28 needs 24 content bytes.
			int lenLeft = msgSize - 4;
			msgSize = lenLeft;
			byte[] contentByte = new byte[lenLeft];
			while (true) {
				int len = is.read(contentByte, lenRead, lenLeft - lenRead);
				if (len == -1) {
					return -1;
				}

				lenRead += len;
				if (lenRead >= lenLeft) {
					break;
				}
			}
			byteBuffer.putBytes(contentByte);
			byteBuffer.resetPosition();

			// 读取msg header
			int ret = header.readBytes(byteBuffer);
			if (ret == -1) {
				return -1;
			}
			lenRead = ret;

			// 读取msg body
			MessageRespHeader respHeader = (MessageRespHeader) this.header;
			// The body is parsed only when the result code is 0, so a failed response counts just
			// the header bytes.
			if (respHeader == null || respHeader.cmdResult == 0) {
				ret = body.readBytes(byteBuffer);
				if (ret == -1) {
					return -1;
				}
				lenRead += ret;
			}

			if (this.header.cmdNum != this.getNumber()) {
				return -1;
			}
			// Header and body must together consume exactly the prefix size minus 4.
			if (lenRead != msgSize) {
				return -1;
			}
			return lenRead + 4;
		} catch (Exception e) {
			System.out.print(e.getMessage());
			return -1;
		}
	}

	/**
	 * 发送消息到网络
	 */
	public int writeBytes(OutputStream os) {
		try {
			ByteBuffer byteBuffer = new ByteBuffer(1024 * 10, "LITTLE_ENDIAN");

			int msgSize = 0;
			// 保存消息的长度
			byteBuffer.putInt(0);
			msgSize += 4;

			// 写msg header
			this.header.cmdNum = this.getNumber();
			int ret = header.writeBytes(byteBuffer);
			if (ret == -1) {
				return -1;
			}
			msgSize += ret;

			// 写msg body
			MessageReqHeader reqHeader = (MessageReqHeader) this.header;
			if (reqHeader != null) {
				ret = body.writeBytes(byteBuffer);
				if (ret == -1) {
					return -1;
				}
				msgSize += ret;
			}

			// 保存位置
			int position = byteBuffer.position();

			// 写消息长度
			byteBuffer.resetPosition();
			// The total written here includes the 4 prefix bytes, matching the 4 that readBytes
			// subtracts.
			byteBuffer.putInt(msgSize);

			byteBuffer.resetPosition(position);
			os.write(byteBuffer.toBytes());
			os.flush();
			return msgSize;
		} catch (Exception e) {
			System.out.print(e.getMessage());
			return -1;
		}
	}
}
