/*
 * Serializes three strings as a self-sized record: an unsigned 32-bit total size that counts
 * itself, then each string as a 4-byte byte length followed by its bytes. readBytes returns as
 * soon as the counted bytes reach the declared size, so a shorter record leaves the later fields
 * untouched. Any bytes beyond the known fields are skipped.
 */
package us.brivitra.net.message;

public class PayProductExtInfo implements MessageBody {

	public String id;// 服务产品ID("")
	public String cp_product_id;// CP方产品ID("")
	public String history_discount;

	@Override
	public int readBytes(ByteBuffer buffer) {
		try {
			int msgSize = (int) buffer.getUnsignedInt();
			// A size of 4 means the record holds only its own size field.
			if (4 == msgSize) {
				return 4;
			}

			// 读取id
			int len = (int) buffer.getUnsignedInt();
			// Starts at 4 for the size field already consumed; each string then adds 4 for its
			// length plus its bytes, so an id of "ab" brings it to 10.
			int alreadyRead = 4;
			this.id = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.id = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取cp_product_id
			len = (int) buffer.getUnsignedInt();
			this.cp_product_id = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.cp_product_id = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取history_discount
			len = (int) buffer.getUnsignedInt();
			this.history_discount = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.history_discount = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			} else if (alreadyRead > msgSize) {
				return -1;
			}

			// 跳过未读取的剩余字段
			int position = buffer.position();
			// Jumps past unknown trailing fields, so a declared size of 30 with 20 bytes read
			// skips 10.
			int posInc = msgSize - alreadyRead;
			buffer.resetPosition(position + posInc);

			return msgSize;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int writeBytes(ByteBuffer buffer) {
		try {
			// 保存位置
			int position = buffer.position();

			// 保存消息长度
			int msgSize = 0;
			// Placeholder for the total size, patched after all fields are written.
			buffer.putInt(0);
			msgSize += 4;

			// 保存id
			byte[] array = this.id.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存cp_product_id
			array = this.cp_product_id.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存history_discount
			array = this.history_discount.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存位置
			int curPos = buffer.position();
			// Returns to the record start to write the total, then moves back to the end so the
			// caller continues after this record.
			buffer.resetPosition(position);

			// 保存消息长度
			buffer.putUnsignedInt(msgSize);

			buffer.resetPosition(curPos);

			return msgSize;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

}
