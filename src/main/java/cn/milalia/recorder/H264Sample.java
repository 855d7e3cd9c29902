/*
 * Represents one H.264 sample as a byte range of a file, for use by the mp4parser writer. The
 * bytes are memory-mapped only when mapChannel is called, so getByte, toByteArray, asByteBuffer,
 * duplicateData and writeTo depend on that call coming first. On output each sample is preceded by
 * a 4-byte big-endian length, which is why getSize reports size + 4.
 */
package cn.milalia.recorder;

import com.googlecode.mp4parser.authoring.Sample;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class H264Sample implements Sample {
    private ByteBuffer data;
    private int offset;
    private int size;

    /**
     * offset and size locate the sample in the file that is later passed to mapChannel.
     */
    public H264Sample(int offset, int size) {
        this.offset = offset;
        this.size = size;
    }

    public byte getByte(int i) {
        return data.get(i);
    }

    public void mapChannel(FileChannel channel) throws IOException {
        data = channel.map(FileChannel.MapMode.READ_ONLY, offset, size);
        ((Buffer) data).rewind();
    }

    public byte[] toByteArray() {
        // The copy is read from a duplicate, so the position of data stays unchanged.
        ByteBuffer copy = data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        copy.get(bytes, 0, bytes.length);
        return bytes;
    }

    public ByteBuffer asByteBuffer() {
        // Builds size + 4 bytes: the length as a big-endian int, then the mapped bytes; a size of
        // 100 gives a 104-byte buffer whose first four bytes are 00 00 00 64.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[size + 4]);
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(size);
        ((Buffer) sizeBuffer).position(0);
        buffer.put(sizeBuffer.duplicate());
        buffer.put(data.duplicate());
        ((Buffer) buffer).rewind();
        return buffer;
    }

    /**
     * Gets content of the <code>sample</code>.
     *
     * @return the content as bytes of the sample
     */

    public ByteBuffer duplicateData() {

        return data.duplicate();

    }

    /**
     * Sets the size of the content.
     *
     * @param size the size of the content
     */
    public void setSize(int size) {
        this.size = size;
        if (this.data != null) {
            // The limit is set on a duplicate, so earlier views keep their own limit; a size
            // larger than the mapped capacity makes limit throw.
            this.data = this.data.duplicate();
            ((Buffer) this.data).limit(size);
        }
    }

    public long getSize() {
        return (size + 4);
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SrecH264Sample");
        buffer.append("{from=").append(offset);
        buffer.append(",to=").append(offset + size);
        buffer.append(",size=").append(size);
        buffer.append('}');
        return buffer.toString();
    }

    @Override
    public void writeTo(WritableByteChannel channel) throws IOException {
        // Writes the same length-prefixed layout as asByteBuffer directly to the channel.
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(size);
        ((Buffer) sizeBuffer).position(0);
        channel.write(sizeBuffer);
        channel.write(data.duplicate());
    }
}
