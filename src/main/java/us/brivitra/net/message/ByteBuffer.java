/*
 * Provides the growable byte buffer that the message classes encode and decode with. Numbers are
 * packed into fixed-width byte runs by putNumber and unpacked as unsigned values by getNumber, in
 * the byte order fixed at construction. To decode bytes it has just written, a caller must first
 * move the position back with resetPosition.
 */
package us.brivitra.net.message;

import java.util.Arrays;

/**
 * 消息编解码用的字节缓冲区(不是java.nio的ByteBuffer)
 * One position is shared by reads and writes. A put overwrites in place and grows the buffer when
 * needed; a get past the written bytes throws. "LITTLE_ENDIAN" puts the least significant byte
 * first, any other order the most significant.
 */
public class ByteBuffer {
	private byte[] data;
	private int position;
	private int limit;// 已写入的字节数
	private final String order;

	public ByteBuffer(int capacity, String order) {
		this.data = new byte[capacity];
		this.order = order;
	}

	public String getOrder() {
		return this.order;
	}

	public int position() {
		return this.position;
	}

	public void resetPosition() {
		this.position = 0;
	}

	/**
	 * Grows the array to reach the new position but leaves limit alone, so a later get still
	 * refuses bytes that were never written.
	 */
	public void resetPosition(int position) {
		ensure(position);
		this.position = position;
	}

	public byte[] toBytes() {
		// Copies up to position, not limit. Call it right after writing, before any reset.
		return Arrays.copyOf(this.data, this.position);
	}

	public void putBytes(byte[] src) {
		ensure(this.position + src.length);
		System.arraycopy(src, 0, this.data, this.position, src.length);
		this.position += src.length;
		this.limit = Math.max(this.limit, this.position);
	}

	public void getBytes(byte[] dst) {
		if (this.position + dst.length > this.limit) {
			throw new IndexOutOfBoundsException("read past the end: " + (this.position + dst.length) + " > " + this.limit);
		}
		System.arraycopy(this.data, this.position, dst, 0, dst.length);
		this.position += dst.length;
	}

	public void putInt(int value) {
		putNumber(value, 4);
	}

	public int getInt() {
		return (int) getNumber(4);
	}

	public void putUnsignedInt(long value) {
		// Only the low 32 bits are stored, so a value above 0xFFFFFFFF loses its high bits.
		putNumber(value, 4);
	}

	public long getUnsignedInt() {
		return getNumber(4);
	}

	public void putUnsignedShort(short value) {
		putNumber(value, 2);
	}

	public int getUnsignedShort() {
		return (int) getNumber(2);
	}

	public void putUnsignedByte(short value) {
		putNumber(value, 1);
	}

	public short getUnsignedByte() {
		return (short) getNumber(1);
	}

	public void putBoolean(boolean value) {
		putNumber(value ? 1 : 0, 1);
	}

	public boolean getBoolean() {
		return getNumber(1) != 0;
	}

	public void putDouble(double value) {
		putNumber(Double.doubleToLongBits(value), 8);
	}

	public double getDouble() {
		return Double.longBitsToDouble(getNumber(8));
	}

	private void ensure(int size) {
		if (size > this.data.length) {
			// Grows to at least double the current length. Example: capacity 16 needing 17 becomes
			// 32, so a run of small puts copies the array rarely.
			this.data = Arrays.copyOf(this.data, Math.max(size, this.data.length * 2));
		}
	}

	private boolean littleEndian() {
		return "LITTLE_ENDIAN".equals(this.order);
	}

	private void putNumber(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i takes bits 8i to 8i+7, and big-endian mirrors the index. Example:
			// putInt(0x01020304) writes 04 03 02 01 little-endian and 01 02 03 04 otherwise.
			bytes[littleEndian() ? i : size - 1 - i] = (byte) (value >>> (8 * i));
		}
		putBytes(bytes);
	}

	// 无符号读取(8字节时按原样返回全部位)
	private long getNumber(int size) {
		byte[] bytes = new byte[size];
		getBytes(bytes);
		long value = 0;
		for (int i = 0; i < size; i++) {
			// & 0xffL stops sign extension. Example: FF FF read by getUnsignedShort gives 65535,
			// not -1, while getInt's cast narrows 4 bytes back to a signed int.
			value |= (bytes[littleEndian() ? i : size - 1 - i] & 0xffL) << (8 * i);
		}
		return value;
	}
}
