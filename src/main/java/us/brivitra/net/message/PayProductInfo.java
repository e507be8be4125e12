/*
 * Serializes a product record in a self-sized layout: a leading total size, then four
 * length-prefixed strings, two 8-byte doubles, a 4-byte unsigned coin count and two more strings.
 * Reading returns early once the declared size is reached, so a record that ends after any field
 * leaves the remaining fields untouched, and bytes beyond the known fields are skipped. Writing
 * returns -1 if any string field is null, because getBytes on it throws and the exception is
 * caught.
 */
package us.brivitra.net.message;

public class PayProductInfo implements MessageBody {

	public String id;// 服务产品ID
	public String name;// 服务产品名称
	public String describe;// 服务产品描述("")
	public String currency;// 货币类型
	public double amount;// 支付金额
	public double amount_usd;// 支付金额(美元)
	public long coin;// 货币数量
	public String type;// 充值类型("")
	public String discount;// 折扣

	@Override
	public int readBytes(ByteBuffer buffer) {
		try {
			int msgSize = (int) buffer.getUnsignedInt();
			// A size of 4 is an empty record carrying no fields.
			if (4 == msgSize) {
				return 4;
			}

			// 读取id
			int len = (int) buffer.getUnsignedInt();
			// Counts the size field; each string field then adds 4 plus its byte length.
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

			// 读取name
			len = (int) buffer.getUnsignedInt();
			this.name = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.name = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取describe
			len = (int) buffer.getUnsignedInt();
			this.describe = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.describe = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取currency
			len = (int) buffer.getUnsignedInt();
			this.currency = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.currency = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取amount
			this.amount = buffer.getDouble();
			alreadyRead += 8;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取amount_usd
			this.amount_usd = buffer.getDouble();
			alreadyRead += 8;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取coin
			this.coin = buffer.getUnsignedInt();
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取type
			len = (int) buffer.getUnsignedInt();
			this.type = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.type = new String(array);
				alreadyRead += len;
			}
			alreadyRead += 4;
			if (alreadyRead == msgSize) {
				return alreadyRead;
			}

			// 读取discount
			len = (int) buffer.getUnsignedInt();
			this.discount = "";
			if (len > 0) {
				byte[] array = new byte[len];
				buffer.getBytes(array);
				this.discount = new String(array);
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
			// Skips unknown trailing bytes, so a declared size of 80 with 70 bytes read moves the
			// position 10 ahead.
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
			// Placeholder for the total, patched once all fields are written.
			buffer.putInt(0);
			msgSize += 4;

			// 保存id
			byte[] array = this.id.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存name
			array = this.name.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存describe
			array = this.describe.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存currency
			array = this.currency.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存amount
			buffer.putDouble(this.amount);
			msgSize += 8;

			// 保存amount_usd
			buffer.putDouble(this.amount_usd);
			msgSize += 8;

			// 保存coin
			buffer.putUnsignedInt(this.coin);
			msgSize += 4;

			// 保存type
			array = this.type.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存discount
			array = this.discount.getBytes();
			buffer.putUnsignedInt(array.length);
			buffer.putBytes(array);
			msgSize += array.length;
			msgSize += 4;

			// 保存位置
			int curPos = buffer.position();
			// Rewinds to the record start to patch in the size, then returns to the end.
			buffer.resetPosition(position);

			// 保存消息长度
			buffer.putUnsignedInt(msgSize);

			buffer.resetPosition(curPos);

			// With all strings empty the record is 48 bytes: 4 for the size, six 4-byte lengths,
			// two doubles and the coin.
			return msgSize;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

}
