/*
 * Calls Main.main as the console entry point on a prog.z80 in a temporary folder, with stdout and
 * stderr redirected into byte buffers. The tests check the printed messages and the exact content
 * of the .mac, .ptp, .cas and .dic outputs. PROG is a small program with labels, .ORG, .DB and
 * .RUN, and GuiTest reuses it. The streams that run replaces are put back after each test by
 * restore.
 */
package xesj.zombi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A konzolos mód feladatai a Main-en keresztül, ideiglenes .z80 fájlokon. */
public class MainTest {

    /**
     * &DATA lands at $1005: $1000 plus 2 bytes for LD A and 3 for LD HL. That is why LD HL,&DATA
     * assembles to 21 05 10, low byte first.
     */
    static final String PROG = String.join("\n",
            "; proba",
            "        .ORG $1000",
            "&START  LD A,5",
            "        LD HL,&DATA",
            "&DATA   .DB 1,2,3,4,5",
            "        .RUN &START");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured before any test swaps the streams, so restore can reinstate the originals.
     */
    final PrintStream stdout = System.out, stderr = System.err;
    /**
     * Buffers live for the whole test, and successive run calls append to them unless reset.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /** Megírja a forrást prog.z80 néven, és a Main-nel lefordítja a megadott formátumokra. */
    File run(String source, String... formats) throws Exception {
        File z80 = new File(tmp.getRoot(), "prog.z80");
        Files.write(z80.toPath(), source.getBytes(StandardCharsets.UTF_8));
        String[] args = new String[formats.length + 1];
        args[0] = z80.getPath();
        System.arraycopy(formats, 0, args, 1, formats.length);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        Main.main(args);
        return z80;
    }

    /** Au.consoleHu Cp852-re állítja a konzolt, ha a file.encoding nem UTF-8. */
    static String text(ByteArrayOutputStream stream) throws Exception {
        return stream.toString("UTF-8".equals(System.getProperty("file.encoding")) ? "UTF-8" : "Cp852");
    }

    /**
     * Narrows each int to a byte, so literals such as 0xFF can be written unsigned and become -1.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Outputs are expected next to the source, with the same base name and the format as
     * extension.
     */
    static File sibling(File z80, String ext) {
        return new File(z80.getParent(), "prog." + ext);
    }

    @Test
    public void compileReportsSuccessOrTheRowOfTheError() throws Exception {
        run(PROG);
        assertTrue(text(out).contains("A fordítás sikeresen befejeződött."));
        assertEquals("", text(err));

        // Only stdout is cleared. Stderr was asserted empty after the first run, so it now holds
        // only the second error.
        out.reset();
        // The error names row 3: rows are counted from 1 over the whole source, including the .ORG
        // line.
        run(".ORG 0\nNOP\nFOO");
        assertEquals("Hiba a(z) 3. sorban: az utasítás nem található a fordítási szótárban: FOO",
                text(err).trim());
        assertFalse(text(out).contains("sikeresen"));
    }

    @Test
    public void macListsAddressBytesAndSource() throws Exception {
        // Each listing line holds a 4-digit hex address, up to four code bytes padded to a
        // 17-character column, a bar and the source line. The five-byte .DB overflows onto a
        // continuation line at $1009 with an empty source part. Lines without code, such as the
        // comment and .ORG, leave the left column blank.
        File z80 = run(PROG, "mac");
        assertTrue(text(out).contains("prog.mac elkészült."));
        List<String> lines = Files.readAllLines(sibling(z80, "mac").toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList(
                ".VER Zombi 0.6   |",
                ".RUN 1000        |",
                "                 | ; proba",
                "                 |         .ORG $1000",
                "1000 3E 05       | &START  LD A,5",
                "1002 21 05 10    |         LD HL,&DATA",
                "1005 01 02 03 04 | &DATA   .DB 1,2,3,4,5",
                "1009 05          | ",
                "                 |         .RUN &START"), lines);
    }

    @Test
    public void ptpHasHeaderNameDataAndClosingBlocks() throws Exception {
        // The third block's length 0x10 covers the five bytes F9 01 00 10 0A, the ten program
        // bytes (2+3+5) and one final byte.
        File z80 = run(PROG, "ptp");
        assertArrayEquals(bytes(
                0xFF, 0x29, 0x00,
                0x55, 0x08, 0x00, 0x83, 0x00, 0x04, 'p', 'r', 'o', 'g', 0xBC,
                0x55, 0x10, 0x00, 0xF9, 0x01, 0x00, 0x10, 0x0A,
                0x3E, 0x05, 0x21, 0x05, 0x10, 0x01, 0x02, 0x03, 0x04, 0x05, 0xA3,
                0xAA, 0x05, 0x00, 0xB9, 0x02, 0x00, 0x10, 0x12),
                Files.readAllBytes(sibling(z80, "ptp").toPath()));
    }

    @Test
    public void ptpWithoutRunClosesWithB1() throws Exception {
        // Without .RUN the file still ends with a closing block, marked B1 instead of the B9 that
        // PROG's .RUN produces.
        File z80 = run(".ORG 0\nNOP", "ptp");
        byte[] ptp = Files.readAllBytes(sibling(z80, "ptp").toPath());
        assertArrayEquals(bytes(0xAA, 0x03, 0x00, 0xB1, 0x02, 0x02),
                Arrays.copyOfRange(ptp, ptp.length - 6, ptp.length));
    }

    @Test
    public void casHasNameDataAndRunBlocks() throws Exception {
        File z80 = run(PROG, "cas");
        byte[] cas = Files.readAllBytes(sibling(z80, "cas").toPath());
        // 281 bytes in total: 255 zero bytes, then eight bytes of A5 55 and the six-character name
        // "ZOMBI ". Next comes a 15-byte data block (four prefix bytes, ten program bytes, one
        // final byte). Last is 78 00 10, carrying the .RUN address $1000 low byte first.
        assertEquals(263 + 15 + 3, cas.length);
        assertArrayEquals(new byte[255], Arrays.copyOfRange(cas, 0, 255));
        assertArrayEquals(bytes(0xA5, 0x55, 'Z', 'O', 'M', 'B', 'I', ' ',
                0x3C, 0x0A, 0x00, 0x10, 0x3E, 0x05, 0x21, 0x05, 0x10, 0x01, 0x02, 0x03, 0x04, 0x05, 0x98,
                0x78, 0x00, 0x10),
                Arrays.copyOfRange(cas, 255, cas.length));
    }

    @Test
    public void casNeedsRun() throws Exception {
        File z80 = run(".ORG 0\nNOP", "cas");
        // Unlike ptp, cas is refused when the source has no .RUN, and no file is left behind.
        assertEquals("Nem készíthető .cas fájl, ha a forráskód nem tartalmaz .RUN utasítást", text(err).trim());
        assertFalse(sibling(z80, "cas").exists());
    }

    @Test
    public void dicListsTypesAndInstructions() throws Exception {
        File z80 = run(PROG, "dic");
        List<String> lines = Files.readAllLines(sibling(z80, "dic").toPath(), StandardCharsets.UTF_8);
        // Lines are checked by fixed index, so the dictionary's leading lines must keep their
        // order. Entries pad the mnemonic to 20 characters, then give the byte count and the hex
        // bytes padded to 20, then the operand types. BIT n00,(HL) shows an entry whose code bytes
        // column is empty.
        assertEquals("Zombi 0.6", lines.get(1));
        assertEquals("B  (byte: -128...255)", lines.get(3));
        assertEquals("WU (word unsigned: 0...65535)", lines.get(8));
        assertTrue(lines.contains("LD (IXn00),n01      (4 byte) DD 36 n00 n01       (type BS,B)"));
        assertTrue(lines.contains("BIT n00,(HL)        (2 byte) "));
        assertTrue(lines.contains("NOP                 (1 byte) 00                  "));
    }

    @Test
    public void unknownFormatStopsBeforeAnythingIsWritten() throws Exception {
        // All parameters are checked before compiling. So even the valid ptp listed ahead of xyz
        // is not produced, and no success message is printed.
        File z80 = run(PROG, "ptp", "xyz");
        assertEquals("A program paraméter nem értelmezhető: xyz", text(err).trim());
        assertFalse(text(out).contains("sikeresen"));
        assertFalse(sibling(z80, "ptp").exists());
    }

}
