/*
 * Assembles a ".z80" source file in passes over shared static state. It resets the row list,
 * symbol table and run value, checks the path, and reads every line into a numbered Row. Each row
 * then gets its label, instruction, operand and comment split out, and its numeric sub-expressions
 * replaced by numbered placeholders. Addresser.doit runs once over all rows, and only after that
 * is each row handed to Byter.doit, so the passes must keep this order.
 */
package xesj.zombi.compiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import xesj.zombi.util.StringUtil;

public class Compiler {

    public static ArrayList<Row> source = new ArrayList<Row>();

    public static HashMap<String, Long> symbols = new HashMap<String, Long>();

    public static Long run;

    public static String doit(String sourceFileStr) throws Exception {

        // These fields are static and outlive a call, so clearing them keeps rows, symbols or a
        // run value from an earlier compilation out of this one; Eval reads &-symbols from this
        // map.
        source.clear();
        symbols.clear();
        run = null;

        if (sourceFileStr == null || sourceFileStr.trim().length() == 0) {
            throw new CompilerException("A forrás fájl nincs megadva");
        }

        File sourceFile = new File(sourceFileStr);
        if (!sourceFileStr.endsWith(".z80")) {
            throw new CompilerException("A forrás fájl végződése nem \".z80\": " + sourceFileStr);
        } else if (!sourceFile.exists()) {
            throw new CompilerException("A forrás fájl nem létezik: " + sourceFileStr);
        } else if (sourceFile.isDirectory()) {
            throw new CompilerException("A forrás fájl egy könyvtár: " + sourceFileStr);
        } else if (!sourceFile.canRead()) {
            throw new CompilerException("A forrás fájl nem olvasható: " + sourceFileStr);
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), "UTF-8"));
        String line;
        int rowNumber = 0;
        // Row numbers start at 1 and follow file order, so error messages can point at the right
        // source line.
        while ((line = bufferedReader.readLine()) != null) {
            source.add(new Row(++rowNumber, line));
        }
        bufferedReader.close();

        for (Row row : source) {
            FourPart.doit(row);
            OperandusExp.doit(row);
        }

        Addresser.doit();

        for (Row row : source) {
            Byter.doit(row);
        }

        return "A fordítás sikeresen befejeződött.";

    }

    /**
     * Built once at class load as 100 comma-joined entries, each 'n' plus the index formatted by
     * StringUtil.leftPad(…, 2, '0'), with no comma after index 99.
     */
    public static final String N100;
    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; ++i) {
            sb.append('n');
            sb.append(StringUtil.leftPad(String.valueOf(i), 2, '0'));
            if (i < 99) {
                sb.append(',');
            }
        }
        N100 = sb.toString();
    }

}
