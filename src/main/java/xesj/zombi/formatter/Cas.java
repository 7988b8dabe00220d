package xesj.zombi.formatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import xesj.zombi.MyException;
import xesj.zombi.compiler.Row;
import xesj.zombi.util.Au;

/**
 * Ha a forráskódban van .RUN, akkor név blokkal, adatblokkokkal és RUN
 * blokkal létrehozza a cas fájlt.
 */
public class Cas {

    /** Az utoljára adatblokkba tett byte címe */
    private static int lastAddr;

    /** Az összes blokk byte-jai egymás után */
    private static ArrayList<Integer> allBlokk = new ArrayList<>();

    /** Az éppen épülő adatblokk, vagy null, ha nincs nyitott adatblokk */
    private static ArrayList<Integer> adatBlokk;

    // -------------------------------------------------------------------------

    /**
     * Létrehozza a sourceFileStr-ból a cas fájlt és ennek státusz stringjét
     * adja vissza.
     */
    public static String doit(final String sourceFileStr) {

        // The closing block always carries the RUN address, so a cas file cannot be built without
        // one.
        if (xesj.zombi.compiler.Compiler.run == null) {
            throw new MyException("Nem készíthető .cas fájl, ha a forráskód nem tartalmaz .RUN utasítást");
        }

        lastAddr = Integer.MIN_VALUE;

        // The fields are static and still hold the previous call's bytes, so they are reset on
        // every call.
        allBlokk.clear();
        adatBlokk = null;

        // 1) Név blokk
        allBlokk.addAll(nevBlokk());

        // 2) Adat blokkok
        for (Row row : xesj.zombi.compiler.Compiler.source) {

            if (row.addr == null) {
                continue; // nincs hozzá byte
            }

            int addr = row.addr.intValue();
            for (String hexByte : row.bytes) {
                adatBlokk(addr, hexByte);
                addr++;
            }
        }

        // a végén az utolsó adatblokk lezárása, ha van
        if (adatBlokk != null) {
            // The last block is still open after the loop; without this its bytes would be lost.
            closeAdatBlokk();
        }

        // 3) Záró blokk RUN
        allBlokk.addAll(zaroBlokk());

        // fájl létrehozás
        String casFileStr = Au.outFileStr(sourceFileStr, "cas");
        try (OutputStream out = new FileOutputStream(casFileStr)) {
            for (int i : allBlokk) {
                // Only the low 8 bits of each value are written.
                out.write(i);
            }
        } catch (IOException e) {
            throw new MyException(casFileStr + " fájl írása sikertelen", e);
        }

        return casFileStr + " elkészült.";
    }

    // -------------------------------------------------------------------------

    /** Név blokk */
    private static List<Integer> nevBlokk() {
        ArrayList<Integer> blokk = new ArrayList<>();

        // 255 darab 0
        for (int i = 0; i < 255; i++) {
            blokk.add(0);
        }

        // Together with the 255 zeros, this fixed sequence makes a 263-byte name block.
        blokk.add(Au.hexToInt("A5"));
        blokk.add(Au.hexToInt("55"));
        blokk.add((int)'Z');
        blokk.add((int)'O');
        blokk.add((int)'M');
        blokk.add((int)'B');
        blokk.add((int)'I');
        blokk.add((int)' ');

        return blokk;
    }

    // -------------------------------------------------------------------------

    /**
     * A byte-ot az aktuális adatblokkhoz adja, ha a címe folytatja az előzőt
     * és a blokk még nem telt meg; egyébként lezárja az aktuálisat és újat nyit.
     */
    private static void adatBlokk(int addr, String hexByte) {

        if (adatBlokk == null) {
            openAdatBlokk(addr);
            adatBlokk.add(Au.hexToInt(hexByte));
            lastAddr = addr;
            return;
        }

        // The header takes 4 elements, so the body holds at most 255 bytes and its count fits in
        // one byte. A gap in addresses, e.g. 0x1000 followed by 0x2000, also starts a new block.
        if ((addr == (lastAddr + 1)) && adatBlokk.size() < 255 + 4) {
            adatBlokk.add(Au.hexToInt(hexByte));
            lastAddr = addr;
            return;
        }

        closeAdatBlokk();
        openAdatBlokk(addr);
        adatBlokk.add(Au.hexToInt(hexByte));
        lastAddr = addr;
    }

    /** Új adatblokkot nyit */
    private static void openAdatBlokk(int addr) {

        // Layout is 3C, count, address LSB, MSB, then the body. 0x1234 is split as 34 12; the
        // split only fits bytes for addresses 0..65535.
        adatBlokk = new ArrayList<>();

        // 4 darab fejléc elem

        // első elem: jele
        adatBlokk.add(Au.hexToInt("3C"));

        // 2. elem: azt kell beállítani, hogy a body hány byte (nincs még kész)
        adatBlokk.add(0);

        // 3. elem: cím, lsb
        adatBlokk.add(addr % 256);

        // 4. elem: cím, msb
        adatBlokk.add(addr / 256);
    }

    /** Kitölti az adatBlokk byteszámát és crc-jet, majd bemásolja az összes blokkba */
    private static void closeAdatBlokk() {

        // byteszám (= size - 4)
        adatBlokk.set(1, adatBlokk.size() - 4);

        // The count is set before this, so it does not include the checksum. The checksum starts
        // at index 2, so the marker and the count stay out of it.
        adatBlokk.add(crc(adatBlokk));

        allBlokk.addAll(adatBlokk);

        // Null makes the next byte open a fresh block and lets doit skip the final close.
        adatBlokk = null;
    }

    // -------------------------------------------------------------------------

    private static List<Integer> zaroBlokk() {
        ArrayList<Integer> blokk = new ArrayList<>();

        int run = xesj.zombi.compiler.Compiler.run.intValue();

        // jelzőbyte
        blokk.add(Au.hexToInt("78"));

        // RUN cím LSB
        blokk.add(run % 256);

        // RUN cím MSB
        blokk.add(run / 256);

        return blokk;
    }

    // -------------------------------------------------------------------------

    private static int crc(List<Integer> blokk) {

        // az elemek összege 0..255-re vágva
        int sum = 0;

        for (int i = 2; i < blokk.size(); i++) {
            sum += blokk.get(i); // [0] és [1] nem kell
        }

        // Example: address 0x1234 with body 01 02 gives 0x34 + 0x12 + 0x01 + 0x02 = 0x49.
        return sum % 256;
    }
}
