/*
 * Turns one source row into machine code text. It evaluates the operand expressions into
 * row.expNum and writes two-character hex byte strings into row.bytes. It needs Addresser to have
 * run first: rows without row.addr return early, and machine-instruction rows look up Dictionary
 * keys built the same way Addresser built them for sizing. .RUN is the exception: it has no
 * address, may set Compiler.run once, and only stores its value.
 */
package xesj.zombi.compiler;

import java.util.Arrays;

import xesj.zombi.util.Au;

public class Byter {

    /**
     * Kiszámítja a kifejezések értékét és előállítja belőlük a gépi kódot.
     *
     * @param row a feldolgozás alatt lévő sor
     */
    public static void doit(Row row) {

        // Allocated for every row that has expressions, so later steps can write expNum[0] or
        // expNum[1] by index.
        if (row.expStr != null) // legyen tömb, akkor is, ha nem minden eleme kerül használatra
            row.expNum = new long[row.expStr.length];

        //----------------------------------------------------------------------------------------

        if (row.utasitas != null && row.utasitas.equals(".RUN")) {

            // A set Compiler.run means an earlier row already held .RUN.
            if (Compiler.run != null)
                throw new CompilerException(row, "a program csak egyetlen .RUN utasítást tartalmazhat");
            if (row.operandusExp == null)
                throw new CompilerException(row, ".RUN esetén kötelező az operandus használata");
            if (!row.operandusExp.equals("n00"))
                throw new CompilerException(row,
                        ".RUN esetén az operandusnak egyetlen kifejezésnek kell lennie");

            long run = Eval.value(row.rowNumber, row.expStr[0]);

            if (run < Ntype.WU.min || run > Ntype.WU.max)
                throw new CompilerException(row, ".RUN esetén az operandusnak " + Ntype.WU.min + "..." +
                        Ntype.WU.max + " tartományban kell lennie, de az érték: " + run);

            Compiler.run = run;
            // .RUN produces no bytes; the method returns here, before the address check, since the
            // row has no address.
            row.expNum[0] = run;

            return;
        }

        //----------------------------------------------------------------------------------------
        //
        // cím nélküli sorból (pl. .EQU, .ORG) nem keletkezik gépi kód

        if (row.addr == null)
            return; // EQU eseten addr nem keletkezik

        //----------------------------------------------------------------------------------------

        if (row.utasitas.equals(".DB")) {

            row.bytes = new String[row.expStr.length];

            for (int i = 0; i < row.expStr.length; i++) {

                long value = Eval.value(row.rowNumber, row.expStr[i]);

                // Each value is checked against Ntype.B, then stored and rendered by longToHex2 as
                // one byte string.
                if (value < Ntype.B.min || value > Ntype.B.max)
                    throw new CompilerException(row, "a .DB kifejezéseinek a -128...255" +
                            " tartományban kell lennie, de az egyik kifejezés értéke: " + value);

                row.expNum[i] = value;

                row.bytes[i] = Au.longToHex2(value);
            }

        } else if (row.utasitas.equals(".DW")) {

            row.bytes = new String[2 * row.expStr.length];

            for (int i = 0; i < row.expStr.length; i++) {

                long value = Eval.value(row.rowNumber, row.expStr[i]);

                if (value < Ntype.W.min || value > Ntype.W.max)
                    throw new CompilerException(row, "a .DW kifejezéseinek a -32768...65535" +
                            " tartományban kell lennie, de az egyik kifejezés értéke: " + value);

                row.expNum[i] = value;

                // The text is split so its last two characters are stored first: if longToHex4
                // gives "1234", the bytes are "34" then "12", low byte before high byte.
                String c4 = Au.longToHex4(value);
                row.bytes[2 * i] = c4.substring(2);
                row.bytes[2 * i + 1] = c4.substring(0, 2);

            }

        } else if (row.utasitas.equals(".DS")) {

            // Not range-checked here; Addresser already rejected values outside Ntype.WU before
            // this row got an address.
            long storage = Eval.value(row.rowNumber, row.expStr[0]);

            row.bytes = new String[(int) storage];
            row.expNum[0] = storage;

            // Reserved space is emitted as that many zero bytes.
            Arrays.fill(row.bytes, "00");

        } else {

            String key = row.utasitas + (row.operandusExp == null ? "" : " " + row.operandusExp);

            // For these mnemonics the lookup key holds the operand's value in place of n00, so the
            // first expression is evaluated before the lookup; a pattern with n00 whose expression
            // gives 3 is looked up with 3 in its place. A row with no expression is reported as
            // not found.
            if (row.utasitas.equals("BIT") || row.utasitas.equals("RES")
                    || row.utasitas.equals("SET")
                    || row.utasitas.equals("IM") || row.utasitas.equals("RST")) {

                if (row.expStr == null || row.expStr.length == 0)
                    throw new CompilerException(row, "az utasítás nem található a " +
                            "fordítási szótárban: " + key);

                // ezeknél az utasításoknál a szótárkulcs a kifejezés értékét tartalmazza
                long n00value = Eval.value(row.rowNumber, row.expStr[0]);
                key = row.utasitas + " " + row.operandusExp.replace("n00", String.valueOf(n00value));
            }

            Detail detail = Dictionary.map.get(key);

            // An entry marked onlyLength gives Addresser a size but holds no code, so such a row
            // is rejected just below.
            if (detail == null)
                throw new CompilerException(row, "az utasítás nem található a fordítási szótárban: " + key);

            //------------------------------------------------------------------------------------

            if (detail.onlyLength)
                throw new CompilerException(row,
                        "csak az utasítás hossza ismert, a gépi kódja ismeretlen: " + key);

            //------------------------------------------------------------------------------------

            if (detail.n00type != null) {
                // A non-null n00type or n01type means the instruction uses that expression and
                // sets its allowed range; the value is kept in expNum for nxValue.
                row.expNum[0] = Eval.value(row.rowNumber, row.expStr[0]);
                if (row.expNum[0] < detail.n00type.min || row.expNum[0] > detail.n00type.max)
                    throw new CompilerException(row, "az első kifejezés értéke a megengedett " +
                            "intervallumon (" + detail.n00type.min + "..." + detail.n00type.max +
                            ") kívül esik: " + row.expNum[0]);
            }

            if (detail.n01type != null) {
                row.expNum[1] = Eval.value(row.rowNumber, row.expStr[1]);
                if (row.expNum[1] < detail.n01type.min || row.expNum[1] > detail.n01type.max)
                    throw new CompilerException(row, "a második kifejezés értéke a megengedett " +
                            "intervallumon (" + detail.n01type.min + "..." + detail.n01type.max +
                            ") kívül esik: " + row.expNum[1]);
            }

            //------------------------------------------------------------------------------------

            row.bytes = new String[detail.byteLength];

            // Each code entry is either literal hex, copied as is, or a placeholder starting with
            // "n", resolved by nxValue.
            for (int i = 0; i < detail.code.length; i++) {
                String code = detail.code[i];
                row.bytes[i] = code.startsWith("n") ? nxValue(row, detail, code) : code;
            }

        }
    }

    /**
     * Kiszámolja a kifejezés helyén megjelenő szöveges értéket.
     *
     * @param row a feldolgozás alatt lévő sor
     * @param detail az adott utasítás fordítási részlete
     * @param code az adott kod érték szövege
     * @return a kifejezés helyén megjelenő szöveges érték
     */
    private static String nxValue(Row row, Detail detail, String code) {

        // Placeholders starting with n00 use the first expression, and all others use the second.
        long value = (code.startsWith("n00")) ? row.expNum[0] : row.expNum[1];

        if (code.equals("n00") || code.equals("n01")) {
            return Au.longToHex2(value);

        } else if (code.equals("n00L") || code.equals("n01L")) {
            // L and H take the right and left halves of the four-character text, that is, the low
            // and high byte of a 16-bit operand.
            return Au.longToHex4(value).substring(2);

        } else if (code.equals("n00H") || code.equals("n01H")) {
            return Au.longToHex4(value).substring(0, 2);

        } else if (code.equals("n00R") || code.equals("n01R")) {

            // The offset counts from the address after this instruction: at 0x8000 with length 2
            // and target 0x8010, relative = 0x8010 - 0x8002 = 14.
            long relative = (value - (row.addr + detail.byteLength));

            // Checked against Ntype.BS before conversion, so a target that is too far away fails
            // here.
            if (relative < Ntype.BS.min || relative > Ntype.BS.max)
                throw new CompilerException(row, "relatív ugrás a megengedett interval" +
                        "lumon (" + Ntype.BS.min + "..." + Ntype.BS.max + ") kívül esik: " + relative);

            return Au.longToHex2(relative);

        } else {
            // No other placeholder form has a meaning here.
            throw new CompilerException(row, "code nem értelmezhető: " + code);
        }
    }

}
