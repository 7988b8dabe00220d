/*
 * Entry point that picks between the window and a command-line run. With no arguments it builds
 * and shows Gui. Otherwise the first argument is the source path and the rest are format keywords,
 * all checked against enabledParams before anything is compiled. The compiler and then the listed
 * formatters run, and their texts are printed to standard output. A MyException message goes to
 * standard error, and any other exception propagates out of main.
 */
package xesj.zombi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xesj.zombi.formatter.Cas;
import xesj.zombi.formatter.Dic;
import xesj.zombi.formatter.Mac;
import xesj.zombi.formatter.Ptp;
import xesj.zombi.util.Au;

public class Main {

    /**
     * The only keywords accepted after the path; any other keyword stops the run before compiling.
     */
    static final List<String> enabledParams = Arrays.asList("dic", "mac", "ptp", "cas");

    static final String LF = "\n";

    /**
     * Ha paraméter nélkül indítják el, akkor grafikus módban, ha meg paraméterrel,
     * akkor konzolos módban fut a program
     *
     * @param args forráskód, és a formátumok
     * @throws Exception ha valami nem várt kivétel lép fel.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 0) { // grafikus mód

            Gui gui = new Gui();
            gui.init();
            gui.setVisible(true);

        } else { // konzolos mód

            Au.consoleHu();
            System.out.println(Au.version);

            String sourceFileStr = args[0];

            StringBuilder out = new StringBuilder();
            try {

                // paraméterek feldolgozása...
                //--------------------------------------------------------------

                ArrayList<String> ppList = new ArrayList<>();

                // Index 0 is the source path, so keywords start at 1. The order of first
                // occurrence is kept and repeats are dropped: "a.z80 cas ptp cas" runs the
                // compiler, then cas, then ptp.
                for (int i = 1; i < args.length; i++) {
                    String pp = args[i];
                    if (!enabledParams.contains(pp))
                        throw new MyException("A program paraméter nem értelmezhető: " + pp);
                    if (!ppList.contains(pp)) // ignorálom a duplikátumokat
                        ppList.add(pp);
                }

                //--------------------------------------------------------------

                out.append(xesj.zombi.compiler.Compiler.doit(sourceFileStr)).append(LF);

                // Unlike the window, the formatter order here follows the command line.
                for (String pp : ppList) {
                    if (pp.equals("dic")) // --- Dic ---
                        out.append(Dic.doit(sourceFileStr)).append(LF);
                    if (pp.equals("mac")) // --- Mac ---
                        out.append(Mac.doit(sourceFileStr)).append(LF);
                    if (pp.equals("ptp")) // --- Ptp ---
                        out.append(Ptp.doit(sourceFileStr)).append(LF);
                    if (pp.equals("cas")) // --- Cas ---
                        out.append(Cas.doit(sourceFileStr)).append(LF);
                }

                // Printed only when every step succeeded; after a MyException nothing from the
                // earlier steps is shown.
                System.out.println(out);

            } catch (MyException me) {
                System.err.println(me.getMessage());
            }

        }
    }

}
