/*
 * Checks that WaveHeader writes the 44-byte little-endian RIFF/WAVE header byte for byte and
 * returns the number of bytes it wrote.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class WaveHeaderTest {

    @Test
    public void headerIsLittleEndianRiffWithDerivedRates() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = new WaveHeader((short) 1, (short) 2, 22050, (short) 8, 70000).writeHeader(out);

        ByteBuffer expected = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The derived fields, traced: byte rate 44100 = 22050 samples/s × 2 channels × 8 bits / 8,
        // block align 2 = 2 channels × 1 byte, and RIFF size 70036 is the 36 header bytes after
        // that field plus the 70000 data bytes.
        expected.put("RIFF".getBytes()).putInt(36 + 70000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(22050).putInt(44100)
                .putShort((short) 2).putShort((short) 8).put("data".getBytes()).putInt(70000);
        assertEquals(44, size);
        assertArrayEquals(expected.array(), out.toByteArray());
    }
}
