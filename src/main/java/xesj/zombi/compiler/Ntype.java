/*
 * Operand value ranges: B and W admit both signed and unsigned values (B is -128..255), while the
 * S and U variants admit only one.
 */
package xesj.zombi.compiler;

public enum Ntype {

    B("byte", -128, 255),
    BS("byte signed", -128, 127),
    BU("byte unsigned", 0, 255),
    W("word", -32768, 65535),
    WS("word signed", -32768, 32767),
    WU("word unsigned", 0, 65535);

    public String name;
    public long min;
    public long max;

    Ntype(String name, long min, long max) {
        this.name = name;
        this.min = min;
        this.max = max;
    }

}
