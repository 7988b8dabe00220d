/*
 * Exercises the compiler's rules directly. Eval.value is tested for expression results and errors.
 * Compiler.doit runs on temporary sources to test addressing, label, encoding and operand errors.
 * Results are read back from the static Compiler.symbols and Compiler.source. Failures are
 * expected as CompilerException, with a message that starts with the 1-based row.
 */
package xesj.zombi.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A fordítás szabályai: kifejezések, címkék, címzés és a gépi kód hibái. */
public class CompilerRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    void compile(String source) throws Exception {
        // createTempFile gives each compile call a distinct name, so one test can compile several
        // sources in the same folder.
        File z80 = File.createTempFile("prog", ".z80", tmp.getRoot());
        Files.write(z80.toPath(), source.getBytes(StandardCharsets.UTF_8));
        Compiler.doit(z80.getPath());
    }

    void compileFails(String source, String message) throws Exception {
        try {
            compile(source);
            fail("nem dobott hibát: " + source);
        } catch (CompilerException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Eval.value is called with row 1, hence the fixed row prefix in the expected message.
     */
    static void evalFails(String exp, String message) {
        try {
            Eval.value(1, exp);
            fail("nem dobott hibát: " + exp);
        } catch (CompilerException e) {
            assertEquals("Hiba a(z) 1. sorban: " + message, e.getMessage());
        }
    }

    @Test
    public void evalPrecedenceSignAndAssociativity() {
        // symbols is static, so clearing it and then defining &A keeps labels from earlier
        // compilations out of these lookups.
        Compiler.symbols.clear();
        Compiler.symbols.put("&A", 5L);
        assertEquals(14, Eval.value(1, "2+3*4"));
        assertEquals(-2, Eval.value(1, "-5+3"));
        assertEquals(-15, Eval.value(1, "-5*3"));
        // 10-4-3 = 3 and 100/10/5 = 2 show left associativity; grouping from the right would give
        // 9 and 50. 10-4/2 = 8 shows division binding tighter than subtraction.
        assertEquals(3, Eval.value(1, "10-4-3"));
        assertEquals(8, Eval.value(1, "10-4/2"));
        assertEquals(2, Eval.value(1, "100/10/5"));
        // $10 is hex 16, %10 is binary 2 and &A is the symbol 5.
        assertEquals(16 + 2 + 5, Eval.value(1, "$10+%10+&A"));
    }

    @Test
    public void evalErrors() {
        // Division must be exact: 7/2 is rejected rather than truncated.
        evalFails("7/2", "az elemek nem oszthatók egymással: 7/2");
        evalFails("5/0", "nullával való osztás: 5/0");
        evalFails("65535+1", "a kifejezés eredménye a megengedett határon kívül esik: 65536");
        evalFails("-32769", "a kifejezés eredménye a megengedett határon kívül esik: -32769");
        // The first product, 65535*65535 = 4294836225, is still accepted. Doubling it to
        // 8589672450 is what is reported, as a partial result.
        evalFails("65535*65535*2", "a részeredmény a megengedett határon kívül esik: 8589672450");
        // A literal above 65535 fails with its own message, unlike the computed 65535+1 above.
        evalFails("65536", "nem alakítható át 2 byte-os számmá: 65536");
        evalFails("*2", "a kifejezés nem kezdődhet * / műveleti jellel: *2");
        evalFails("2+-3", "a kifejezésben nem követheti egymást 2 műveleti jel: 2+-3");
        evalFails("&NINCS", "ismeretlen szimbólum: &NINCS");
    }

    @Test
    public void addresserErrors() throws Exception {
        // The comment line is skipped, so the first instruction, and the error, are on row 2.
        compileFails("; megjegyzés\nNOP",
                "Hiba a(z) 2. sorban: a program első utasításának .ORG -nak kell lennie");
        compileFails(".ORG 0\n&L NOP\n&L NOP", "Hiba a(z) 3. sorban: ez a cimke már definiált: &L");
        compileFails(".ORG 0\n&L NOP\n&L .EQU 1", "Hiba a(z) 3. sorban: ez a cimke már definiált: &L");
        compileFails(".ORG 0\nLD A,&X", "Hiba a(z) 2. sorban: ismeretlen szimbólum: &X");
        // Two bytes starting at $FFFF would run past the top of the 16-bit address space.
        compileFails(".ORG $FFFF\n.DB 1,2", "Hiba a(z) 2. sorban: " + Addresser.MEMOUT);
    }

    @Test
    public void equSeesLaterLabels() throws Exception {
        // &N uses labels defined after it: LD A,&N takes 2 bytes and .DB 0 takes one, so
        // &END-&BEGIN = 3. source is indexed from 0, so get(2) is the LD line.
        compile(".ORG $100\n&N .EQU &END-&BEGIN\n&BEGIN LD A,&N\n.DB 0\n&END NOP");
        assertEquals(Long.valueOf(3), Compiler.symbols.get("&N"));
        assertArrayEquals(new String[] {"3E", "03"}, Compiler.source.get(2).bytes);
    }

    @Test
    public void byterErrors() throws Exception {
        // The displacement counts from the address after the 2-byte JR: 200 - (0 + 2) = 198.
        compileFails(".ORG 0\nJR 200",
                "Hiba a(z) 2. sorban: relatív ugrás a megengedett intervallumon (-128...127) kívül esik: 198");
        compileFails(".ORG 0\n.RUN 0\n.RUN 0",
                "Hiba a(z) 3. sorban: a program csak egyetlen .RUN utasítást tartalmazhat");
        compileFails(".ORG 0\nLD A,300",
                "Hiba a(z) 2. sorban: az első kifejezés értéke a megengedett intervallumon (-128...255) kívül esik: 300");
        // Bit number 8 matches no dictionary entry, so it is reported as an unknown instruction,
        // quoting the whole line.
        compileFails(".ORG 0\nBIT 8,A",
                "Hiba a(z) 2. sorban: az utasítás nem található a fordítási szótárban: BIT 8,A");
    }

    @Test
    public void byterFillsPlaceholders() throws Exception {
        compile(".ORG $100\n&L JR &L\nLD (IY-2),$41\nBIT 3,(IX+1)\n.DW -1,$1234");
        // JR at $100 to itself gives $100 - $102 = -2, stored as FE. The index displacement -2
        // also becomes FE. In BIT 3,(IX+1) the displacement sits before the last opcode byte 5E.
        // .DW stores each word low byte first.
        assertArrayEquals(new String[] {"18", "FE"}, Compiler.source.get(1).bytes);
        assertArrayEquals(new String[] {"FD", "36", "FE", "41"}, Compiler.source.get(2).bytes);
        assertArrayEquals(new String[] {"DD", "CB", "01", "5E"}, Compiler.source.get(3).bytes);
        assertArrayEquals(new String[] {"FF", "FF", "34", "12"}, Compiler.source.get(4).bytes);
    }

    @Test
    public void indexDisplacementNeedsSign() throws Exception {
        // An index displacement must carry + or -, and this holds for the second operand too.
        compileFails(".ORG 0\nLD A,(IX5)", "Hiba a(z) 2. sorban: " + OperandusExp.ERROR_IXN);
        compileFails(".ORG 0\nLD (IY+1),(IY2)", "Hiba a(z) 2. sorban: " + OperandusExp.ERROR_IXN);
    }

}
