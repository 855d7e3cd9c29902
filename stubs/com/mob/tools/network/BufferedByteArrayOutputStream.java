// Stand-in for the outside tools library: a growable byte buffer that hands out its array.
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** 可增长的字节缓冲，getBuffer返回内部数组（有效长度为size()），reset后复用 */
public class BufferedByteArrayOutputStream extends ByteArrayOutputStream {

	public BufferedByteArrayOutputStream(int size) {
		super(size);
	}

	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	/** 从buffer的当前位置读取len个字节追加到末尾（buffer的位置随之前进） */
	public synchronized void write(ByteBuffer buffer, int len) {
		ensure(count + len);
		buffer.get(buf, count, len);
		count += len;
	}

	/** 内部数组，不复制；前size()个字节有效，下次写入可能覆盖或替换它 */
	public synchronized byte[] getBuffer() {
		return buf;
	}

	private void ensure(int capacity) {
		if (capacity > buf.length) {
			byte[] n = new byte[Math.max(capacity, buf.length * 2)];
			System.arraycopy(buf, 0, n, 0, count);
			buf = n;
		}
	}
}
