/*
 * Builds the channel-configuration request, command 1790, pairing a request header with a body
 * that MyMessage frames onto the stream. The body writes an auth key, nested device and version
 * records, a code string and a Wi-Fi flag in that order, behind a size field that counts itself.
 * Nested records report their own sizes, which are added to the running total. header() and body()
 * cast the inherited fields to these concrete types.
 */
package us.brivitra.net.message;

/**
 * 获取渠道配置
 */
public class QueryChannelConfigRequest extends MyMessage {

	/**
	 * Both number and header.cmdNum are set to 1790; MyMessage.writeBytes assigns cmdNum from
	 * number again before writing.
	 */
	public QueryChannelConfigRequest() {
		this.number = 1790;
		this.header = new MessageReqHeader();
		this.header.cmdNum = 1790;
		this.body = new QueryChannelConfigReqBody();
	}

	public MessageReqHeader header() {
		return (MessageReqHeader) this.header;
	}

	public QueryChannelConfigReqBody body() {
		return (QueryChannelConfigReqBody) this.body;
	}

	/**
	 * Declared as an inner class, so creating one needs an enclosing request instance.
	 */
	public class QueryChannelConfigReqBody implements MessageBody {
		public String auth_key;// 加密的key("")
		public DeviceInfo device_info;// 设备信息
		public AppVersionInfo version_info;// 版本信息
		public String code;
		public boolean is_wifi;// WIFI环境

		/**
		 * Nested records start non-null so writeBytes can serialize them directly; auth_key and
		 * code start null and must be set before writing.
		 */
		public QueryChannelConfigReqBody() {
			this.device_info = new DeviceInfo();
			this.version_info = new AppVersionInfo();
		}

		@Override
		public int readBytes(ByteBuffer buffer) {
			try {
				int msgSize = (int) buffer.getUnsignedInt();
				if (4 == msgSize) {
					return 4;
				}

				// 读取auth_key
				int len = (int) buffer.getUnsignedInt();
				int alreadyRead = 4;
				this.auth_key = "";
				if (len > 0) {
					byte[] array = new byte[len];
					buffer.getBytes(array);
					this.auth_key = new String(array);
					alreadyRead += len;
				}
				alreadyRead += 4;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取device_info
				len = (this.device_info = new DeviceInfo()).readBytes(buffer);
				if (len == -1) {
					return -1;
				}
				alreadyRead += len;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取version_info
				len = (this.version_info = new AppVersionInfo()).readBytes(buffer);
				if (len == -1) {
					return -1;
				}
				alreadyRead += len;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取code
				len = (int) buffer.getUnsignedInt();
				this.code = "";
				if (len > 0) {
					byte[] array = new byte[len];
					buffer.getBytes(array);
					this.code = new String(array);
					alreadyRead += len;
				}
				alreadyRead += 4;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取is_wifi
				this.is_wifi = buffer.getBoolean();
				alreadyRead += 1;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				} else if (alreadyRead > msgSize) {
					return -1;
				}

				// 跳过未读取的剩余字段
				int position = buffer.position();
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
				buffer.putInt(0);
				msgSize += 4;

				// 保存auth_key
				byte[] array = this.auth_key.getBytes();
				buffer.putUnsignedInt(array.length);
				buffer.putBytes(array);
				msgSize += array.length;
				msgSize += 4;

				// 保存device_info
				int len = device_info.writeBytes(buffer);
				if (len == -1) {
					return -1;
				}
				msgSize += len;

				// 保存version_info
				len = version_info.writeBytes(buffer);
				if (len == -1) {
					return -1;
				}
				msgSize += len;

				// 保存code
				array = this.code.getBytes();
				buffer.putUnsignedInt(array.length);
				buffer.putBytes(array);
				msgSize += array.length;
				msgSize += 4;

				// 保存is_wifi
				buffer.putBoolean(this.is_wifi);
				msgSize += 1;

				// 保存位置
				int curPos = buffer.position();
				// Rewinds to patch the total, then resumes at the end.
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

}
