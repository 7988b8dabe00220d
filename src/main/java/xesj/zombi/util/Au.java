package xesj.zombi.util;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/** apró segédosztály */
public class Au {

  // ----------------------------------------------------------------------- application info
  public static final String version = "Zombi 0.6";
  public static final String homePage = "http://homepage.example/zombi";

  // ----------------------------------------------------------------------- egyéb
  public static final String lineSeparator = System.getProperty("line.separator");

  /** @return <code>i</code> stringként, 9 vagy kisebb számnál "0" előtaggal */
  public static String twoChar(int i) {
    // For example, 7 gives "07" and 12 stays "12".
    return i > 9 ? String.valueOf(i) : "0" + String.valueOf(i);
  }

  /** @return a -32768 és 65535 közötti számot 4 karakteres hex stringként (negatívat 65536-tal eltolva) */
  public static String longToHex4(long i) {
    // The bounds are -32768 and 65535, so both signed and unsigned 16-bit values are accepted.
    if (i < Short.MIN_VALUE || i > Character.MAX_VALUE)
      throw new RuntimeException("longToHex4() hibás paraméterrel hívódott: " + i);
    // Negative values wrap as 16-bit two's complement, e.g. -1 becomes 65535, giving "FFFF".
    if (i < 0) i = 65536 + i;
    return StringUtil.leftPad(Long.toHexString(i).toUpperCase(), 4, '0');
  }

  /** @return a -128 és 255 közötti számot 2 karakteres hex stringként (negatívat 256-tal eltolva) */
  public static String longToHex2(long i) {
    if (i < Byte.MIN_VALUE || i > 255)
      throw new RuntimeException("longToHex2() hibás paraméterrel hívódott: " + i);
    // Same wrap for 8 bits: -2 becomes 254, giving "FE".
    if (i < 0) i = 256 + i;
    return StringUtil.leftPad(Long.toHexString(i).toUpperCase(), 2, '0');
  }

  /** @return Hex String to INT */
  public static int hexToInt(String hex) {
    return Integer.parseInt(hex, 16);
  }

  /** a fájlnév utolsó 3 karakterét <code>ext</code>-re cseréli, pl. bemő.zom-ból ext="dos" esetén bemő.dos lesz */
  public static String outFileStr(String sourceFileStr, String ext) {
    // The name needs at least three characters, else substring throws; the dot stays, only the
    // last three characters are replaced.
    return sourceFileStr.substring(0, sourceFileStr.length() - 3) + ext;
  }

  /** az ablakot a képernyő közepére helyezi */
  public static void windowCenter(Window window) {
    final Toolkit tool = Toolkit.getDefaultToolkit();
    // If the window is larger than the screen, the coordinate becomes negative.
    window.setLocation(new Point((tool.getScreenSize().width - window.getSize().width) / 2,
        (tool.getScreenSize().height - window.getSize().height) / 2));
  }

  /** ha a file.encoding nem UTF-8, a konzol kimeneteit Cp852 kódolásra állítja */
  public static void consoleHu() throws UnsupportedEncodingException {
    if (!System.getProperty("file.encoding").equals("UTF-8")) {
      final String enc = "Cp852";
      // Autoflush is on, so console output appears without explicit flushing.
      System.setOut(new PrintStream(System.out, true, enc));
      System.setErr(new PrintStream(System.err, true, enc));
    }
  }

  // ----------------------------------------------------------------------- strings
  /** @return   stack trace of throwable */
  public static String exceptionToString(Throwable throwable) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    throwable.printStackTrace(printWriter);
    return stringWriter.toString();
  }

}
