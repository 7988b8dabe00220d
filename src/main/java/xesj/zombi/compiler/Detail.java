/*
 * Describes one instruction encoding: either a bare byte count written "#n" with n from 0 to 4, or
 * a space-separated list of byte codes. Each byte code is a two-digit uppercase hex value or a
 * placeholder n00/n01, optionally followed by L, H or R. The optional Ntype arguments give the
 * value types of the n00 and n01 placeholders. Bad input throws CompilerException while the table
 * is being filled.
 */
package xesj.zombi.compiler;

import java.util.StringTokenizer;

public class Detail {

    public int byteLength;
    public Ntype n00type; // null, ha a map2 kulcsábn nincsen n00
    public Ntype n01type; // null, ha a map2 kulcsábn nincsen n01
    public String[] code;
    public boolean onlyLength;

    Detail(String codes) {
        this(codes, null, null);
    }

    Detail(String codes, Ntype n00type) {
        this(codes, n00type, null);
    }

    Detail(String codes, Ntype n00type, Ntype n01type) {

        // An n01 type without an n00 type is refused, so n01 never carries a type on its own.
        if (n00type == null && n01type != null) {
            throw new CompilerException("Dictionary.map feltöltése sikertelen, n00type == null, n01type != null: " + codes);
        }

        this.n00type = n00type;
        this.n01type = n01type;

        if (codes.startsWith("#")) {
            try {
                // "#3" gives byteLength 3, onlyLength true and code left null; an out-of-range
                // count is rethrown into the same catch, so "#5" and "#x" both get the length
                // message.
                byteLength = Integer.parseInt(codes.substring(1), 10);
                onlyLength = true;
                if (byteLength < 0 || byteLength > 4) {
                    throw new NumberFormatException();
                }
                return;
            } catch (NumberFormatException e) {
                throw new CompilerException("Dictionary.map feltöltése sikertelen, hossz megadás hibás: " + codes);
            }
        }

        int i = 0;
        // "3E n00" yields byteLength 2 and code {"3E","n00"}, each token checked as it is stored.
        StringTokenizer st = new StringTokenizer(codes, " ");
        byteLength = st.countTokens();
        code = new String[byteLength];
        while (st.hasMoreTokens()) {
            code[i] = st.nextToken();
            codeCheck(code[i]);
            i++;
        }

    }

    private void codeCheck(String code) {
        if (code == null || code.equals("n00") || code.equals("n00L") || code.equals("n00H") || code.equals("n00R")
                                        || code.equals("n01") || code.equals("n01L") || code.equals("n01H") || code.equals("n01R")) {
            return;
        }
        try {
            int i = Integer.parseInt(code, 16);
            // Parsing alone would accept "A" or "0a"; the length and uppercase tests reject both,
            // and "-1" fails the range test.
            if (code.length() != 2 || i < 0 || i > 255 || !code.equals(code.toUpperCase())) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new CompilerException("Dictionary.map feltöltése sikertelen, hexadecimális kód hibás: " + code);
        }
    }

}
