/*
 * Replaces each numeric expression inside a row's operand with a numbered placeholder n00, n01 and
 * so on. The placeholder form goes to row.operandusExp and the extracted texts go to row.expStr in
 * the same order. A character-class state machine records the start and end index of each
 * expression, alternately, in startEnd. Text between expressions, such as register names and
 * parentheses, is copied unchanged. The row and operand are held in static fields, so one row is
 * handled at a time.
 */
package xesj.zombi.compiler;

import java.util.ArrayList;

import xesj.zombi.util.Au;

public class OperandusExp {

    private static Row row;

    private static String operandus;
    private static ArrayList<Integer> startEnd = new ArrayList<Integer>(); // a numerikus kifejezések kezdő és záró indexei felváltva

    static final String ERROR_IXN = "IX és IY után + vagy - műveleti jelnek kell következnie";

    /**
     * Kind of token the scan is currently inside; null means outside any expression.
     */
    private enum In {
        MUV, DEC, HEX, BIN, SYM;     // 0 - muveletiJel, 1 - decimalis, 2 - hexa, 3 - binaris,
                                            // 4 - &jel-es
    }

    public static void doit(Row row) {

        OperandusExp.row = row;
        operandus = row.operandus;

        if (operandus == null) {    // nincs operandus
            return;
        }

        startEnd.clear();
        In in = null;                       // inpozíció
        for (int i = 0; i <= operandus.length() - 1; i++) {
            char c = operandus.charAt(i);
            if (in == null) {
                // A sign may start an expression, so "(IX+5)" captures "+5" from index 3 to 5, and
                // the placeholder for index 0 sits between "(IX" and ")".
                if (c == '+' || c == '-') {
                    in = In.MUV;
                }
                if ("0123456789".indexOf(c) >= 0) {
                    in = In.DEC;
                }
                if (c == '$') {
                    in = In.HEX;
                }
                if (c == '%') {
                    in = In.BIN;
                }
                if (c == '&') {
                    in = In.SYM;
                }
                if (in != null) {
                    startEnd.add(i);
                }
            } else if (in == In.MUV) {
                if ("0123456789".indexOf(c) >= 0) {
                    in = In.DEC;
                }
                if (c == '$') {
                    in = In.HEX;
                }
                if (c == '%') {
                    in = In.BIN;
                }
                if (c == '&') {
                    in = In.SYM;
                }
                // A sign not followed by an operand start ends the expression at this character;
                // in null state, letters and '*' or '/' start nothing.
                if (in == In.MUV) {
                    in = null;
                    startEnd.add(i);
                }
            } else if (in == In.DEC) {
                if ("+-*/".indexOf(c) >= 0) {
                    in = In.MUV;
                }
                // A character outside this set closes the expression; because the branches are
                // exclusive, that closing character is not checked as a new start.
                if ("+-*/0123456789".indexOf(c) == -1) {
                    in = null;
                    startEnd.add(i);
                }
            } else if (in == In.HEX) {
                if ("+-*/".indexOf(c) >= 0) {
                    in = In.MUV;
                }
                if ("+-*/0123456789ABCDEF".indexOf(c) == -1) {
                    in = null;
                    startEnd.add(i);
                }
            } else if (in == In.BIN) {
                if ("+-*/".indexOf(c) >= 0) {
                    in = In.MUV;
                }
                if ("+-*/01".indexOf(c) == -1) {
                    in = null;
                    startEnd.add(i);
                }
            } else if (in == In.SYM) {
                if ("+-*/".indexOf(c) >= 0) {
                    in = In.MUV;
                }
                if ("+-*/ABCDEFGHIJKLMNOPQRSTUVWXYZ_.0123456789".indexOf(c) == -1) {
                    in = null;
                    startEnd.add(i);
                }
            }
        }
        // An expression still open at the end of the operand is closed at the operand length.
        if (in != null) {
            startEnd.add(operandus.length());
        }

        // Each expression takes two indexes, so 200 entries are the 100 placeholders n00..n99.
        if (startEnd.size() > 200) {      // maximum 200 = n00..n99
            throw new CompilerException(row, "a numerikus kifejezések száma maximum 100 lehet");
        }

        row.expStr = new String[startEnd.size()/2];
        StringBuilder operandusExpr = new StringBuilder();
        int atrakni = 0;
        for (int i = 0; i < startEnd.size(); i += 2) {
            int index = i/2;
            // atrakni marks where copying resumes, just past the previous expression.
            operandusExpr.append(operandus.substring(atrakni, startEnd.get(i)));
            operandusExpr.append("n");
            operandusExpr.append(Au.twoChar(index));
            row.expStr[index] = operandus.substring(startEnd.get(i), startEnd.get(i+1));
            atrakni = startEnd.get(i+1);
        }
        operandusExpr.append(operandus.substring(atrakni));
        row.operandusExp = operandusExpr.toString();

        // Only the first two placeholders are checked: "(IX-5)" is accepted, while "(IX5)" or
        // "(IX&A)" is rejected because the displacement text lacks a leading sign.
        if ((row.operandusExp.contains("IXn00") || row.operandusExp.contains("IYn00"))
                && !row.expStr[0].startsWith("+") && !row.expStr[0].startsWith("-")) {
            throw new CompilerException(row, ERROR_IXN);
        }

        if ((row.operandusExp.contains("IXn01") || row.operandusExp.contains("IYn01"))
                && !row.expStr[1].startsWith("+") && !row.expStr[1].startsWith("-")) {
            throw new CompilerException(row, ERROR_IXN);
        }

    }

}
