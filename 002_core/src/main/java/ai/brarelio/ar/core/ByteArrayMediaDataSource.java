/*
 * Serves an in-memory byte array as a random-access media source, copying requested ranges
 * straight out of the array.
 */
package ai.brarelio.ar.core;

import android.media.MediaDataSource;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.M)
public class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] bytes, int offset, int size) throws IOException {
        // Reads are clipped to the end of the array: with 100 bytes, position 90 and size 20, only
        // 10 bytes are copied. A position at or past the end leaves size <= 0 and returns -1.
        if (position + size > data.length) {
            size = (int) (data.length - position);
        }
        if (size <= 0) {
            return -1;
        }
        System.arraycopy(data, (int) position, bytes, offset, size);
        return size;
    }

    @Override
    public long getSize() throws IOException {
        return data.length;
    }

    @Override
    public void close() throws IOException {
    }
}
