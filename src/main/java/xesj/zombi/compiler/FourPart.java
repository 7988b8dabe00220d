/*
 * Splits one source row into label, instruction and operand and stores them, with any comment, on
 * the Row. Text from the first ';' on is the comment. The rest is limited to 128 characters, its
 * tabs become spaces, and it is trimmed and uppercased before being tokenized on whitespace. A
 * first token beginning with '&' becomes the label; the next two tokens fill instruction and
 * operand, and any further token is an error.
 */
package xesj.zombi.compiler;

import java.util.StringTokenizer;

public class FourPart {

    public static void doit(Row row) {
        String rowstr = row.original;
        int pos;
        // The 256-character limit covers the whole line, comment included; the 128 limit applies
        // only after the comment is cut off.
        if (rowstr.length() > 256) {
            throw new CompilerException(row, "maximum 256 karakter lehet a sorban");
        }
        pos = rowstr.indexOf(';');
        if (pos > -1) {
            // The comment keeps its ';' and original case, since uppercasing happens only
            // afterwards.
            row.megjegyzes = rowstr.substring(pos);
            rowstr = rowstr.substring(0, pos);
        }
        if (rowstr.length() > 128) {
            throw new CompilerException(row, "megjegyzés nélkül maximum 128 karakter lehet a sorban");
        }
        rowstr = rowstr.replace('\t', ' ').trim().toUpperCase();
        int tokenIndex = 0;
        StringTokenizer st = new StringTokenizer(rowstr);
        while (st.hasMoreTokens()) {
            tokenIndex++;
            String token = st.nextToken();
            if (tokenIndex == 1 && token.startsWith("&")) {
                row.cimke = token;
            } else if (row.utasitas == null) {
                row.utasitas = token;
            } else if (row.operandus == null) {
                row.operandus = token;
            } else {
                throw new CompilerException(row, "felesleges adatot tartalmaz");
            }
        }

        // This check must come first: it guarantees utasitas is non-null before equals is called
        // on it in the next two checks.
        if (row.cimke != null && row.utasitas == null) {
            throw new CompilerException(row, "utasítás nélküli sornak nem lehet cimkéje");
        }

        if (row.cimke != null && row.utasitas.equals(".ORG")) {
            throw new CompilerException(row, ".ORG utasításnak nem lehet cimkéje");
        }

        if (row.cimke != null && row.utasitas.equals(".RUN")) {
            throw new CompilerException(row, ".RUN utasításnak nem lehet cimkéje");
        }

        checkCimkeLengthChars(row);
    }

    private static void checkCimkeLengthChars(Row row) {

        if (row.cimke == null) {
            return;
        }

        // A label has 2 to 17 characters: '&' plus 1 to 16 letters, digits, '_' or '.'; lowercase
        // input passes because the row is already uppercased, and the error names a 1-based
        // position.
        if (row.cimke.length() < 2 || row.cimke.length() > 17) {
            throw new CompilerException(row, "a cimke hosszúsága csak 2-17 karakter lehet");
        }
        if (row.cimke.charAt(0) != '&') {
            throw new CompilerException(row, "a cimke 1. karaktere nem \"&\"");
        }
        for (int i = 1; i < row.cimke.length(); i++) {
            char c = row.cimke.charAt(i);
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.0123456789".indexOf(c) == -1) {
                throw new CompilerException(row, "a cimke " + (i + 1) + ". karaktere nem megfelelő");
            }
        }

    }

}
