/*
 * Builds a listing of the compiled program and writes it to a UTF-8 file with the extension "mac".
 * macStringBuilder first emits a .VER line and, when the compiler recorded a run address, a .RUN
 * line. It then walks Compiler.source: each line holds a 17-column field, a "|" and the source
 * text. Rows without an address leave the field blank, while rows with bytes show the address and
 * up to four bytes per line. doit writes the text out and returns a status message.
 */
package xesj.zombi.formatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import xesj.zombi.MyException;
import xesj.zombi.compiler.Row;
import xesj.zombi.util.Au;

/**
 * A forráskód mac fájlba történő kiírása: soronként a cím és a byte-ok,
 * majd az eredeti forrássor.
 */
public class Mac {

    /**
     * Appending space17 and then calling setLength(17) pads or truncates a line to exactly 17
     * columns before the "|".
     */
    final static String space17 = "                 ";
    final static String pipe = "|";

    /**
     * Létrehozza a sourceFileStr-ból a mac fájlt és ennek státusz stringjét
     * adja vissza.
     */
    public static String doit(final String sourceFileStr) {

        String macFileStr = Au.outFileStr(sourceFileStr, "mac");

        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(macFileStr), "UTF-8")) {
            out.write(macStringBuilder().toString());
        } catch (IOException e) {
            throw new MyException(macFileStr + " fájl írása sikertelen", e);
        }

        return macFileStr + " elkészült.";
    }

    public static StringBuilder macStringBuilder() {
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();

        line.setLength(0);
        line.append(".VER ").append(Au.version).append(space17);
        line.setLength(17);
        line.append(pipe).append(Au.lineSeparator);
        out.append(line);

        if (xesj.zombi.compiler.Compiler.run != null) {
            line.setLength(0);
            line.append(".RUN ").append(Au.longToHex4(xesj.zombi.compiler.Compiler.run)).append(space17);
            line.setLength(17);
            line.append(pipe).append(Au.lineSeparator);
            out.append(line);
        }

        for (Row row : xesj.zombi.compiler.Compiler.source) {

            // cím nélküli sor: csak az original
            if (row.addr == null) {
                line.setLength(0);
                line.append(space17);
                line.append(pipe);
                line.append(" ");
                line.append(row.original);
                line.append(Au.lineSeparator);
                out.append(line);
                continue;
            }

            // utasítás byte-jai, soronként legfeljebb 4
            for (int i = 0; i < row.bytes.length; i += 4) {

                line.setLength(0);

                // címe
                line.append(Au.longToHex4(row.addr + i)).append(" ");

                // byte-ok
                for (
                    int j = i;
                    j < row.bytes.length && j < i + 4;
                    j++
                ) {
                    line.append(row.bytes[j]).append(" ");
                }

                line.append(space17);

                // 17 karakter szélességre vágva
                line.setLength(17);

                line.append(pipe);

                // ha nem ez az első sora az utasításnak, akkor nincs original
                line.append(" ");
                // Only the first line of a row repeats the source text; continuation lines end
                // after "| ".
                if (i == 0) {
                    line.append(row.original);
                }

                line.append(Au.lineSeparator);
                out.append(line);
            }
        }

        return out;
    }
}
