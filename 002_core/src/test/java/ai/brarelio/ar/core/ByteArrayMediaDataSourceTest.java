/*
 * Checks the data source's size, that readAt copies from a file position into an output offset,
 * and that a read past the end is cut short or gives -1.
 */
package ai.brarelio.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteArrayMediaDataSourceTest {
    @Test
    public void servesTheBytesAndCutsReadsAtTheEnd() throws Exception {
        ByteArrayMediaDataSource source = new ByteArrayMediaDataSource(new byte[]{1, 2, 3, 4, 5});
        byte[] out = new byte[6];

        assertEquals(5, source.getSize());
        assertEquals(2, source.readAt(1, out, 1, 2));
        assertArrayEquals(new byte[]{0, 2, 3, 0, 0, 0}, out);
        // Four bytes are asked for from position 3 but only two remain, so out[0] and out[1] get 4
        // and 5, and out[2] keeps the 3 copied by the earlier read.
        assertEquals(2, source.readAt(3, out, 0, 4));
        assertArrayEquals(new byte[]{4, 5, 3, 0, 0, 0}, out);
        assertEquals(-1, source.readAt(5, out, 0, 1));
    }
}
