package xesj.zombi.compiler;

public class Row {

    public final int rowNumber;
    public final String original;

    public String cimke;                    // null, ha nincs
    public String utasitas;                 // olyan nem létezhet, hogy cimke!=null és utasitas=null
    public String operandus;
    public String megjegyzes;
    public String operandusExp;
    /**
     * expStr[i] holds the text that placeholder number i in operandusExp replaced.
     */
    public String[] expStr;
    public Long addr;
    public long[] expNum;                   // csak akkor nem null, ha .RUN, vagy .ORG
    public String[] bytes;                  // tartalmaz: "n13,n14,83,n02,A7,n99"

    public Row(int rowNumber, String original) {
        this.rowNumber = rowNumber;
        this.original = original;
    }

    /**
     * Joins the entries with single spaces: {"3E","n00"} gives "3E n00", and null gives "".
     */
    String getBytes() {
        if (bytes == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String s : bytes) {
            out.append(s);
            out.append(" ");
        }
        return out.deleteCharAt(out.length() - 1).toString();
    }

}
