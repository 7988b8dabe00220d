/*
 * Carries compiler errors, optionally prefixed with the row number, e.g. row 5 gives "Hiba a(z) 5.
 * sorban: …".
 */
package xesj.zombi.compiler;

import xesj.zombi.MyException;

public class CompilerException extends MyException {

    public CompilerException(String message) {
        super(message);
    }

    public CompilerException(int rowNumber, String message) {
        this("Hiba a(z) " + rowNumber + ". sorban: " + message);
    }

    public CompilerException(Row row, String message) {
        this(row.rowNumber, message);
    }

}
