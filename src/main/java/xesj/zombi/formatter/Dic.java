/*
 * Writes the compiler's dictionary to a UTF-8 text file with the extension "dic". dicStringBuilder
 * builds the whole text in memory: a version header, then one line for each Ntype value with its
 * name and min...max range, then one line for each Dictionary.map key in sorted order. doit writes
 * that text out in a single call and returns a status message, wrapping any IOException in
 * MyException.
 */
package xesj.zombi.formatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.TreeSet;

import xesj.zombi.MyException;
import xesj.zombi.compiler.Detail;
import xesj.zombi.compiler.Dictionary;
import xesj.zombi.compiler.Ntype;
import xesj.zombi.util.Au;
import xesj.zombi.util.StringUtil;

// =============================================================================
/**
 * A szótár (típusok és utasítások a kódjukkal) dic fájlba írása
 */
public class Dic {

    /**
     * Separator line that frames the header, the Ntype block and the dictionary block.
     */
    static final String VONAL = "----------------------------------------------------------";

    /**
     * Létrehozza a sourceFileStr-ból a dic fájlt és ennek státusz stringjét
     * adja vissza.
     */
    public static String doit(final String sourceFileStr) {

        String dicFileStr = Au.outFileStr(sourceFileStr, "dic");

        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dicFileStr), "UTF-8")) {
            out.write(dicStringBuilder().toString());
        } catch (IOException e) {
            throw new MyException(dicFileStr + " fájl írása sikertelen", e);
        }

        return dicFileStr + " elkészült.";
    }

    /** Összerakja a dic fájl tartalmát. */
    public static StringBuilder dicStringBuilder() {
        StringBuilder out = new StringBuilder();
        StringBuilder code = new StringBuilder();
        // Copying the keys into a TreeSet makes the entries come out in the natural String order,
        // whatever order the map itself keeps.
        TreeSet<String> tree = new TreeSet<>(Dictionary.map.keySet());
        Iterator<String> iter = tree.iterator();

        out.append(VONAL).append(Au.lineSeparator);
        out.append(Au.version).append(Au.lineSeparator);

        // 1. blokk
        StringBuilder line = new StringBuilder();
        out.append(VONAL).append(Au.lineSeparator);
        for (Ntype ntype : Ntype.values())
        {
            line.setLength(0);
            // setLength(2) forces the constant name to exactly two characters: a one-letter name
            // gets a trailing space, and a longer name is cut to its first two letters.
            line.append(ntype.name()).append(" ").setLength(2);
            line.append(" (").append(ntype.name).append(": ").append(ntype.min).append("...").append(ntype.max).append(")");
            line.append(Au.lineSeparator);
            out.append(line);
        }

        // a teljes map
        out.append(VONAL).append(Au.lineSeparator);
        while (iter.hasNext()) {

            String key = iter.next();
            Detail detail = Dictionary.map.get(key);

            // The key goes into a 20-column field so the byte counts line up.
            out.append(StringUtil.rightPad(key,20));

            // byteszám
            out.append("(");
            out.append(detail.byteLength);
            out.append(" byte) ");

            // Entries flagged onlyLength print just the byte count, with no code sequence or
            // operand types.
            if (!detail.onlyLength) {

                // összerakjuk a kódszekvenciát
                code.setLength(0);
                // Each code element is followed by a space, so ["3E","n"] becomes "3E n " before
                // it is padded to 20 columns.
                for (String s : detail.code) {
                    code.append(s);
                    code.append(" ");
                }
                out.append(StringUtil.rightPad(code.toString(), 20));

                // With both types set this prints "(type A,B)"; the closing parenthesis is tied to
                // n00type so it pairs with the opening "(type".
                if (detail.n00type != null) {
                    out.append("(type ");
                    out.append(detail.n00type);
                }
                if (detail.n01type != null) {
                    out.append(",");
                    out.append(detail.n01type);
                }
                if (detail.n00type != null) {
                    out.append(")");
                }
            }
            out.append(Au.lineSeparator);
        }

        // The last separator gets no line separator, so the file ends without a trailing newline.
        out.append(VONAL);

        return out;
    }

}
