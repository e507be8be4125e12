/*
 * Models the channel-configuration response, command 1791, whose body MyMessage decodes only when
 * the header result code is 0. The body mixes lists of key-value pairs and product records with
 * strings, a 2-byte port and a flag. Each list is written as a 4-byte element count followed by
 * its elements, and each element returns its own size. Reading clears and refills the lists in
 * order and stops once the declared size is reached, so a shorter response leaves the later fields
 * untouched.
 */
package us.brivitra.net.message;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取渠道配置
 */
public class QueryChannelConfigResponse extends MyMessage {

	public QueryChannelConfigResponse() {
		this.number = 1791;
		this.header = new MessageRespHeader();
		this.header.cmdNum = 1791;
		this.body = new QueryChannelConfigRespBody();
	}

	public MessageRespHeader header() {
		return (MessageRespHeader) this.header;
	}

	public QueryChannelConfigRespBody body() {
		return (QueryChannelConfigRespBody) this.body;
	}

	/**
	 * Inner class, so instances need an enclosing response.
	 */
	public class QueryChannelConfigRespBody implements MessageBody {
		public List<KVPair> channel_params;// 渠道配置
		public List<PayProductInfo> channel_products;// 服务产品
		public String entryserver_ip;// 服务器IP("")
		public int entryserver_port;// 服务器PORT
		public List<KVPair> app_langs;// 游戏语言支持
		public String bbs_url;// 论坛地址("")
		public boolean is_enable;// 当前游戏在该渠道是否正常使用
		public List<PayProductExtInfo> channel_products_ext;// 服务扩展

		/**
		 * Lists start empty rather than null, so both readBytes and writeBytes can use them
		 * directly.
		 */
		public QueryChannelConfigRespBody() {
			this.channel_params = new ArrayList<KVPair>();
			this.channel_products = new ArrayList<PayProductInfo>();
			this.app_langs = new ArrayList<KVPair>();
			this.channel_products_ext = new ArrayList<PayProductExtInfo>();
		}

		@Override
		public int readBytes(ByteBuffer buffer) {
			try {
				int msgSize = (int) buffer.getUnsignedInt();
				if (4 == msgSize) {
					return 4;
				}

				// 读取channel_params
				int len = (int) buffer.getUnsignedInt();
				// Starts at 8: 4 for the size field and 4 for the channel_params count just read,
				// so two pairs of 12 bytes each bring it to 32.
				int alreadyRead = 8;
				// get(i) below relies on the list starting empty, and clearing also keeps a reused
				// body from mixing old and new entries.
				this.channel_params.clear();
				int i = 0;
				for (; i < len; ++i) {
					this.channel_params.add(new KVPair());
					int rltLen = this.channel_params.get(i).readBytes(buffer);
					if (rltLen == -1) {
						return -1;
					}
					alreadyRead += rltLen;
				}
				// The size is checked only after the whole list, because elements are counted
				// through their returned sizes.
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取channel_products
				len = (int) buffer.getUnsignedInt();
				// Each later list count adds its own 4 bytes here, unlike channel_params, whose
				// count was folded into the starting value.
				alreadyRead += 4;
				this.channel_products.clear();
				for (i = 0; i < len; ++i) {
					this.channel_products.add(new PayProductInfo());
					int rltLen = this.channel_products.get(i).readBytes(buffer);
					if (rltLen == -1) {
						return -1;
					}
					alreadyRead += rltLen;
				}
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取entryserver_ip
				len = (int) buffer.getUnsignedInt();
				this.entryserver_ip = "";
				if (len > 0) {
					byte[] array = new byte[len];
					buffer.getBytes(array);
					this.entryserver_ip = new String(array);
					alreadyRead += len;
				}
				alreadyRead += 4;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取entryserver_port
				this.entryserver_port = buffer.getUnsignedShort();
				alreadyRead += 2;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取app_langs
				len = (int) buffer.getUnsignedInt();
				alreadyRead += 4;
				this.app_langs.clear();
				for (i = 0; i < len; ++i) {
					this.app_langs.add(new KVPair());
					int rltLen = this.app_langs.get(i).readBytes(buffer);
					if (rltLen == -1) {
						return -1;
					}
					alreadyRead += rltLen;
				}
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取bbs_url
				len = (int) buffer.getUnsignedInt();
				this.bbs_url = "";
				if (len > 0) {
					byte[] array = new byte[len];
					buffer.getBytes(array);
					this.bbs_url = new String(array);
					alreadyRead += len;
				}
				alreadyRead += 4;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取is_enable
				this.is_enable = buffer.getBoolean();
				alreadyRead += 1;
				if (alreadyRead == msgSize) {
					return alreadyRead;
				}

				// 读取channel_products_ext
				len = (int) buffer.getUnsignedInt();
				alreadyRead += 4;
				this.channel_products_ext.clear();
				for (i = 0; i < len; ++i) {
					this.channel_products_ext.add(new PayProductExtInfo());
					int rltLen = this.channel_products_ext.get(i).readBytes(
							buffer);
					if (rltLen == -1) {
						return -1;
					}
					alreadyRead += rltLen;
				}
				if (alreadyRead == msgSize) {
					return alreadyRead;
				} else if (alreadyRead > msgSize) {
					return -1;
				}

				// 跳过未读取的剩余字段
				int position = buffer.position();
				// Skips bytes from fields this reader does not know.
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

				// 保存channel_params
				buffer.putUnsignedInt(this.channel_params.size());
				msgSize += 4;
				for (int i = 0; i < this.channel_params.size(); ++i) {
					int len = this.channel_params.get(i).writeBytes(buffer);
					if (len == -1) {
						return -1;
					}
					msgSize += len;
				}

				// 保存channel_products
				buffer.putUnsignedInt(this.channel_products.size());
				msgSize += 4;
				for (int i = 0; i < this.channel_products.size(); ++i) {
					int len = this.channel_products.get(i).writeBytes(buffer);
					if (len == -1) {
						return -1;
					}
					msgSize += len;
				}

				// 保存entryserver_ip
				byte[] array = this.entryserver_ip.getBytes();
				buffer.putUnsignedInt(array.length);
				buffer.putBytes(array);
				msgSize += array.length;
				msgSize += 4;

				// 保存entryserver_port
				buffer.putUnsignedShort((short) this.entryserver_port);
				msgSize += 2;

				// 保存app_langs
				buffer.putUnsignedInt(this.app_langs.size());
				msgSize += 4;
				for (int i = 0; i < this.app_langs.size(); ++i) {
					int len = this.app_langs.get(i).writeBytes(buffer);
					if (len == -1) {
						return -1;
					}
					msgSize += len;
				}

				// 保存bbs_url
				array = this.bbs_url.getBytes();
				buffer.putUnsignedInt(array.length);
				buffer.putBytes(array);
				msgSize += array.length;
				msgSize += 4;

				// 保存is_enable
				buffer.putBoolean(this.is_enable);
				msgSize += 1;

				// 保存channel_products_ext
				buffer.putUnsignedInt(this.channel_products_ext.size());
				msgSize += 4;
				for (int i = 0; i < this.channel_products_ext.size(); ++i) {
					int len = this.channel_products_ext.get(i)
							.writeBytes(buffer);
					if (len == -1) {
						return -1;
					}
					msgSize += len;
				}

				// 保存位置
				int curPos = buffer.position();
				// Rewinds to the record start to patch in the total, then returns to the end.
				buffer.resetPosition(position);

				// 保存消息长度
				buffer.putUnsignedInt(msgSize);

				buffer.resetPosition(curPos);

				// An empty body, with no list entries and empty strings, comes to
				// 4+4+4+4+2+4+4+1+4 = 31 bytes.
				return msgSize;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

	}

}
