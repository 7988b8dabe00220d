package xesj.zombi.util;

/** string segédosztály */
public class StringUtil {

  /** @return <code>str</code> balról <code>padChar</code>-ral <code>size</code> hosszúra kiegészítve */
  public static String leftPad(String str, int size, char padChar) {
    StringBuilder out = new StringBuilder();
    for (int i = str.length(); i < size; i++) {
      out.append(padChar);
    }
    return out.append(str).toString();
  }

  /** @return <code>str</code> jobbról szóközzel <code>size</code> hosszúra kiegészítve */
  public static String rightPad(String str, int size) {
    StringBuilder out = new StringBuilder(str);
    while (out.length() < size) {
      out.append(' ');
    }
    return out.toString();
  }

}
