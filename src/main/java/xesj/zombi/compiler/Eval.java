/*
 * Evaluates an integer expression of decimal, $hex and %binary literals and &symbols joined by + -
 * * / for one source row. value splits the text into elements and converts each operand to a
 * decimal string. It then reorders the elements into postfix with an operator stack, with * and /
 * binding tighter than + and -, and computes the postfix on a long stack. All working arrays and
 * stacks are static and overwritten on every call, so calls must not overlap. Symbols come from
 * Compiler.symbols and must be entered there before an expression naming them is evaluated.
 */
package xesj.zombi.compiler;

import java.util.Stack;

class Eval {

    static int rowNumber;
    static int elemMax;
    static String[] elemStr = new String[200],  // a kifejezést elemeire szedjük
                    elemDec = new String[200],  // az egyes elemek decimálisra konvertálva
                    elemLengyel = new String[200]; // az elemek lengyel formára hozásnak eredménye
    static Stack<String> sstack = new Stack<String>();
    static Stack<Long> lstack = new Stack<Long>();
    /**
     * Every intermediate result of a binary operation must stay within ±MAXR; the final result is
     * checked separately against the Ntype.W range.
     */
    static final long MAXR = 4294836225L,
                                MINR = -4294836225L;

    static long value(int rowNumber, String exp) {

        long result;
        char elem1c;

        Eval.rowNumber = rowNumber;

        if (exp == null || exp.length() == 0) {
            throw new CompilerException(rowNumber, "üres kifejezés");
        }

        if (exp.startsWith("*") || exp.startsWith("/")) {
            throw new CompilerException(rowNumber, "a kifejezés nem kezdődhet * / műveleti jellel: " + exp);
        }

        if (exp.endsWith("+") || exp.endsWith("-") || exp.endsWith("*") || exp.endsWith("/")) {
            throw new CompilerException(rowNumber, "a kifejezés nem végződhet + - * / műveleti jellel: " + exp);
        }

        // elemMax is the index of the last element; -1 means none stored yet.
        elemMax = -1;

        // 1) elemekre szedés
        int lastMuvIndex = -1;
        // "$10+&A*2" splits into "$10", "+", "&A", "*", "2"; a leading "-5" gives "-" then "5", so
        // a sign becomes its own element.
        for (int i = 0; i < exp.length(); i++) {
            char c = exp.charAt(i);
            if (muveletiJel(c)) {
                if (lastMuvIndex + 1 < i) {
                    elemStr[++elemMax] = exp.substring(lastMuvIndex + 1, i);
                }
                elemStr[++elemMax] = String.valueOf(c);
                lastMuvIndex = i;
            }
        }
        if (lastMuvIndex + 1 < exp.length()) {
            elemStr[++elemMax] = exp.substring(lastMuvIndex + 1);
        }

        // 2) az elemek decimálissá konvertálása
        for (int i = 0; i <= elemMax; i++) {

            String elem = elemStr[i];
            elem1c = elem.charAt(0);

            if (muveletiJel(elem)) {
                elemDec[i] = elemStr[i];
                // Adjacent operators such as "3+-2" are rejected here, while a single leading sign
                // (i = 0) passes.
                if (i > 0 && "+-*/".contains(elemStr[i-1])) {
                    throw new CompilerException(rowNumber, "a kifejezésben nem követheti egymást 2 műveleti jel: " + exp);
                }
            } else if ("0123456789".indexOf(elem1c) > -1) {
                // Decimals may have up to 5 digits, hex up to 5 characters after '$', and binary
                // up to 16 after '%'; elemConvert also limits every literal to 0..65535.
                elemDec[i] = elemConvert(elem, 10, 5);
            } else if (elem1c == '$') {
                elemDec[i] = elemConvert(elem.substring(1), 16, 5);
            } else if (elem1c == '%') {
                elemDec[i] = elemConvert(elem.substring(1), 2, 16);
            } else if (elem1c == '&') {
                // The lookup key keeps the leading '&'.
                Long v = Compiler.symbols.get(elem);
                if (v == null) {
                    throw new CompilerException(rowNumber, "ismeretlen szimbólum: " + elem);
                }
                elemDec[i] = String.valueOf(v);
            } else {
                throw new CompilerException(rowNumber, "nem értelmezhető: " + elem);
            }

        }

        // 3) lengyel formára hozás
        sstack.clear();
        int li = -1;
        for (int i = 0; i <= elemMax; i++) {
            String elem = elemDec[i];
            if (muveletiJel(elem)) {
                // Operators of equal or higher precedence are popped first, which makes same-level
                // operators left-associative: "8-2-1" becomes 8 2 - 1 - and gives 5, and "2+3*4"
                // becomes 2 3 4 * +.
                while (!sstack.empty() && !((elem.equals("/") || elem.equals("*")) && (sstack.peek().equals("+") || sstack.peek().equals("-")))) {
                    elemLengyel[++li] = sstack.pop();
                }
                sstack.push(elem);
            } else {
                elemLengyel[++li] = elem;
            }
        }
        while (!sstack.empty()) {
            elemLengyel[++li] = sstack.pop();
        }

        // 4) lengyel forma kiszámolás
        lstack.clear();
        long op1 = 0;
        long op2 = 0;
        // The postfix holds exactly as many entries as there are elements, so elemMax bounds this
        // loop too.
        for (int i = 0; i <= elemMax; i++) {
            String elem = elemLengyel[i];
            if (muveletiJel(elem)) {
                op2 = lstack.pop();
                // When popping one operand empties the stack, the operator acts as a sign: "-5"
                // (postfix 5 -) pushes -5 and "+5" keeps 5, while a lone * or / is an error.
                if (lstack.empty()) {       // egyelemű a lengyel
                    lstack.push(elem.equals("-") ? -op2 : op2);
                    if (elem.equals("*") || elem.equals("/")) {
                        throw new CompilerException(rowNumber, "lengyel forma hiba: " + elem + op2);
                    }
                } else {                    // többelemű a lengyel
                    op1 = lstack.pop();
                    if (elem.equals("+")) {
                        lstack.push(op1 + op2);
                    }
                    if (elem.equals("-")) {
                        lstack.push(op1 - op2);
                    }
                    if (elem.equals("*")) {
                        lstack.push(op1 * op2);
                    }
                    if (elem.equals("/")) {
                        if (op2 == 0) {
                            throw new CompilerException(rowNumber, "nullával való osztás: " + op1 + "/" + op2);
                        }
                        // Only exact division is allowed: 8/2 gives 4, but 7/2 is refused.
                        if ((op1 % op2) != 0) {
                            throw new CompilerException(rowNumber, "az elemek nem oszthatók egymással: " + op1 + "/" + op2);
                        }
                        lstack.push(op1 / op2);
                    }
                    if (lstack.peek() > MAXR || lstack.peek() < MINR) {
                        throw new CompilerException(rowNumber, "a részeredmény a megengedett határon kívül esik: " + lstack.peek());
                    }
                }
            } else {
                lstack.push(Long.parseLong(elem));
            }
        }
        result = lstack.pop();

        // 5) eredmény ellenőrzés
        if (result < Ntype.W.min || result > Ntype.W.max) {
            throw new CompilerException(rowNumber, "a kifejezés eredménye a megengedett határon kívül esik: " + result);
        }

        return result;
    }

    /**
     * The length is checked before parsing; "$FFFFF" passes the 5-character limit but parses to
     * 1048575 and is refused as above 65535, and unparsable text like "12G" gets the same message.
     */
    private static String elemConvert(String elem, int radix, int maxHossz) {
        int value;
        if (elem.length() > maxHossz) {
            throw new CompilerException(rowNumber, "túl hosszú: " + elem);
        }
        try {
            value = Integer.parseInt(elem, radix);
            if (value > Ntype.WU.max) {
                throw new NumberFormatException();
            }
            return String.valueOf(value);
        } catch (NumberFormatException e) {
            throw new CompilerException(rowNumber, "nem alakítható át 2 byte-os számmá: " + elem);
        }
    }

    private static boolean muveletiJel(String s) {
        return (s.equals("+") || s.equals("-") || s.equals("/") || s.equals("*"));
    }

    private static boolean muveletiJel(char c) {
        return (c == '+' || c == '-' || c == '/' || c == '*');
    }

}
