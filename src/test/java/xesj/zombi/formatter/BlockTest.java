/*
 * Compiles a source, runs Ptp or Cas on it, and checks how the code is split into blocks. A block
 * holds at most 255 data bytes, and a new block starts whenever the next address does not follow
 * on. ptpBlocks walks the ptp file by the length in each block header, so the tests can index
 * block bodies.
 */
package xesj.zombi.formatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xesj.zombi.compiler.Compiler;

/** A .ptp és .cas adatblokkokra bontása. */
public class BlockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lefordítja a forrást, és visszaadja a megadott formátum fájljának byte-jait. */
    byte[] build(String source, String ext) throws Exception {
        // newFile throws if the file already exists, so build can run only once per test.
        File z80 = tmp.newFile("prog.z80");
        Files.write(z80.toPath(), source.getBytes(StandardCharsets.UTF_8));
        Compiler.doit(z80.getPath());
        if (ext.equals("ptp")) Ptp.doit(z80.getPath()); else Cas.doit(z80.getPath());
        return Files.readAllBytes(new File(tmp.getRoot(), "prog." + ext).toPath());
    }

    /**
     * Reads a byte as an unsigned value, 0..255.
     */
    static int u(byte b) {
        return b & 0xFF;
    }

    /** A ptp blokkjai a 3 byte-os fejlécük nélkül. */
    static List<byte[]> ptpBlocks(byte[] ptp) {
        List<byte[]> blocks = new ArrayList<>();
        // Starts after the file's first three bytes. Each block then has a marker byte and a
        // little-endian length, e.g. 0x55, 0x08, 0x00 for an 8-byte body.
        for (int p = 3; p < ptp.length; ) {
            int len = u(ptp[p + 1]) + 256 * u(ptp[p + 2]);
            byte[] block = new byte[len];
            System.arraycopy(ptp, p + 3, block, 0, len);
            blocks.add(block);
            p += 3 + len;
        }
        return blocks;
    }

    @Test
    public void ptpSplitsAt255BytesWithBcdNumbers() throws Exception {
        List<byte[]> blocks = ptpBlocks(build(".ORG $1000\n.DS 2600\n.RUN $1000", "ptp"));
        // 2600 bytes need ten full 255-byte blocks and one of 50. With the first and last blocks
        // that makes 13.
        assertEquals(1 + 11 + 1, blocks.size());
        // Block counters run 00..09 and then 10, 11, 12, so each decimal digit sits in its own
        // nibble.
        int[] bcd = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12};
        for (int i = 0; i < blocks.size(); i++) {
            assertEquals(bcd[i], u(blocks.get(i)[1]));
        }
        byte[] first = blocks.get(1), last = blocks.get(11);
        assertArrayEquals(new byte[] {(byte) 0xF9, 0x01, 0x00, 0x10, (byte) 0xFF}, Arrays.copyOf(first, 5));
        // Five prefix bytes, 255 data bytes and one final byte.
        assertEquals(5 + 255 + 1, first.length);
        // 0x10 + 0xFF + 0x01 + 0x00 + 255 nullás byte
        assertEquals((0x10 + 0xFF + 0x01) % 256, u(first[first.length - 1]));
        // The last data block starts 2550 bytes in, at $19F6, and holds the remaining 50.
        assertEquals(0x1000 + 10 * 255, u(last[2]) + 256 * u(last[3]));
        assertEquals(2600 - 10 * 255, u(last[4]));
    }

    @Test
    public void ptpStartsNewBlockAtAddressGap() throws Exception {
        // $1000 and $2000 are not contiguous, so each byte gets its own block. Each final byte,
        // 0x13 and 0x25, is the low byte of the sum of the bytes after F9, e.g.
        // 0x02+0x00+0x20+0x01+0x02 = 0x25.
        List<byte[]> blocks = ptpBlocks(build(".ORG $1000\n.DB 1\n.ORG $2000\n.DB 2", "ptp"));
        assertEquals(4, blocks.size());
        assertArrayEquals(new byte[] {(byte) 0xF9, 0x01, 0x00, 0x10, 0x01, 0x01, 0x13}, blocks.get(1));
        assertArrayEquals(new byte[] {(byte) 0xF9, 0x02, 0x00, 0x20, 0x01, 0x02, 0x25}, blocks.get(2));
    }

    @Test
    public void casSplitsAt255BytesAndAtAddressGap() throws Exception {
        byte[] cas = build(".ORG $1000\n.DS 256\n.ORG $2000\n.DB 7\n.RUN $2000", "cas");
        // Block data starts after 255 zero bytes and the 8-byte name part, as in MainTest.
        int p = 263;
        assertArrayEquals(new byte[] {0x3C, (byte) 0xFF, 0x00, 0x10}, Arrays.copyOfRange(cas, p, p + 4));
        // 256 bytes split into 255 at $1000 and one at $10FF. Each block has a four-byte prefix
        // and one final byte.
        p += 4 + 255 + 1;
        assertArrayEquals(new byte[] {0x3C, 0x01, (byte) 0xFF, 0x10, 0x00, 0x0F}, Arrays.copyOfRange(cas, p, p + 6));
        p += 6;
        // The gap to $2000 opens a new block, and the closing 78 00 20 carries the .RUN address
        // $2000 low byte first.
        assertArrayEquals(new byte[] {0x3C, 0x01, 0x00, 0x20, 0x07, 0x27, 0x78, 0x00, 0x20},
                Arrays.copyOfRange(cas, p, cas.length));
    }

}
