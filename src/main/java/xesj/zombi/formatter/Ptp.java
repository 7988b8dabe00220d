package xesj.zombi.formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xesj.zombi.MyException;
import xesj.zombi.compiler.Row;
import xesj.zombi.util.Au;

// =============================================================================
/**
 * Név blokkal, adatblokkokkal és záró blokkal (RUN címmel, ha van)
 * létrehozza a ptp fájlt.
 */
public class Ptp {

    /** Aktuális blokk sorszáma */
    private static int blokkSorszam;

    /** Az utoljára adatblokkba tett byte címe */
    private static int lastAddr;

    /** Az összes blokk byte-jai egymás után */
    private static ArrayList<Integer> allBlokk = new ArrayList<>();

    /** Az éppen épülő adatblokk, vagy null, ha nincs nyitott adatblokk */
    private static ArrayList<Integer> adatBlokk;

    /** Forrásfájl neve kiterjesztés nélkül */
    private static String name;

    /** Ez konvertálja a karaktereket ascii kódra, a kulcs unikódban */
    private static Map<Character,Integer> chrMap = new HashMap<>();
    static {
        final List chrList = Arrays.asList(
            'í',0x1e,' ',0x20,'!',0x21,'"',0x22,'#',0x23,'$',0x24,'%',0x25,'&',0x26,'\'',0x27,'(',0x28,')',0x29,
            '*',0x2a,'+',0x2b,',',0x2c,'-',0x2d,'.',0x2e,'/',0x2f,'0',0x30,'1',0x31,'2',0x32,'3',0x33,'4',0x34,
            '5',0x35,'6',0x36,'7',0x37,'8',0x38,'9',0x39,':',0x3a,';',0x3b,'<',0x3c,'=',0x3d,'>',0x3e,'?',0x3f,
            'É',0x40,'A',0x41,'B',0x42,'C',0x43,'D',0x44,'E',0x45,'F',0x46,'G',0x47,'H',0x48,'I',0x49,'J',0x4a,
            'K',0x4b,'L',0x4c,'M',0x4d,'N',0x4e,'O',0x4f,'P',0x50,'Q',0x51,'R',0x52,'S',0x53,'T',0x54,'U',0x55,
            'V',0x56,'W',0x57,'X',0x58,'Y',0x59,'Z',0x5a,'ó',0x5b,'Ö',0x5c,'Á',0x5d,'Ü',0x5e,'ú',0x5f,'é',0x60,
            'a',0x61,'b',0x62,'c',0x63,'d',0x64,'e',0x65,'f',0x66,'g',0x67,'h',0x68,'i',0x69,'j',0x6a,'k',0x6b,
            'l',0x6c,'m',0x6d,'n',0x6e,'o',0x6f,'p',0x70,'q',0x71,'r',0x72,'s',0x73,'t',0x74,'u',0x75,'v',0x76,
            'w',0x77,'x',0x78,'y',0x79,'z',0x7a,'ő',0x7b,'ö',0x7c,'á',0x7d,'ü',0x7e,'ű',0x7f,'[',0x81,']',0x82,
            '|',0x8a,'@',0x8e,'{',0x8f,'}',0x90,'~',0x91
        );
        // Even indexes hold the character and odd ones its code, so the list length must be even.
        for (int i = 0; i < chrList.size(); i = i + 2) {
            chrMap.put((Character)chrList.get(i),(Integer)chrList.get(i + 1));
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Létrehozza a sourceFileStr-ból a ptp fájlt és ennek státusz stringjét
     * adja vissza.
     */
    public static String doit(final String sourceFileStr) {

        // Drops the last 4 characters, so "game.src" becomes "game". A name shorter than 4
        // characters throws.
        name = new File(sourceFileStr).getName();
        name = name.substring(0, name.length() - 4);

        // Starting at -1, the first sorszam() call returns 0, because (-1 - 9) % 16 is -10 in Java
        // and the plain increment applies. Blocks are numbered in the order they are built, which
        // is also their order in the file.
        blokkSorszam = -1;
        lastAddr = Integer.MIN_VALUE;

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
            closeAdatBlokk();
        }

        // 3) Záró blokk
        allBlokk.addAll(zaroBlokk());

        // fájl fejléc: FF, majd a teljes hossz (a 3 fejléc byte-tal együtt) LSB, MSB
        int hossz = allBlokk.size() + 3;
        allBlokk.add(0, Au.hexToInt("FF"));
        allBlokk.add(1, hossz % 256);
        allBlokk.add(2, hossz / 256);

        // fájl létrehozás
        String ptpFileStr = Au.outFileStr(sourceFileStr, "ptp");
        try (OutputStream out = new FileOutputStream(ptpFileStr)) {
            for (int i : allBlokk) {
                out.write(i);
            }
        } catch (IOException e) {
            throw new MyException(ptpFileStr + " fájl írása sikertelen", e);
        }

        return ptpFileStr + " elkészült.";
    }

    // -------------------------------------------------------------------------

    /** Név blokkot állít elő */
    private static List<Integer> nevBlokk() {
        ArrayList<Integer> blokk = new ArrayList<>();

        blokk.add(Au.hexToInt("83"));

        blokk.add(sorszam());

        // itt a név ascii kódban, legfeljebb 16 karakter
        ArrayList<Integer> anev = new ArrayList<>();
        // The limit of 16 counts mapped characters, not source characters, because unmapped ones
        // are skipped.
        for (int i = 0; i < name.length() && anev.size() < 16; i++) {
            char chr = name.charAt(i);
            Integer ascii = chrMap.get(chr);
            if (ascii != null) { // ha nem szerepel a map-ban, akkor kimarad
                anev.add(ascii);
            }
        }

        // üres programnévhez beállítjuk a space-t
        if (anev.isEmpty()) {
            anev.add(Au.hexToInt("20")); // 0x20 = space
        }

        // rögzítjük a karakterek darabszámát
        anev.add(0, anev.size());
        // The count is inserted in front after filtering, so it matches the codes actually
        // written.
        blokk.addAll(anev);

        // crc számítása és beírás
        blokk.add(crc(blokk));

        // fejléc: 55, hossz LSB, MSB
        header(blokk, true);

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

        // adatblokk += byte
        if ((addr == (lastAddr + 1)) && adatBlokk.size() < 255 + 5) {
            adatBlokk.add(Au.hexToInt(hexByte));
            lastAddr = addr;
            return;
        }

        // az aktuális lezárása, majd új nyitása
        closeAdatBlokk();

        openAdatBlokk(addr);
        adatBlokk.add(Au.hexToInt(hexByte));
        lastAddr = addr;
    }

    /** Új adatblokkot nyit */
    private static void openAdatBlokk(int addr) {

        adatBlokk = new ArrayList<>();

        // első elem
        adatBlokk.add(Au.hexToInt("F9"));

        // 2. elem: sorszám
        adatBlokk.add(sorszam());

        // 3. elem: címe, LSB
        adatBlokk.add(addr % 256);

        // 4. elem: címe, MSB
        adatBlokk.add(addr / 256);

        // 5. elem: azt kell beállítani, hogy a body hány byte (nincs még kész)
        adatBlokk.add(0);
    }

    /** Kitölti az adatBlokk byteszámát és crc-jét, majd bemásolja az összes blokkba */
    private static void closeAdatBlokk() {

        // byteszám (= size - 5)
        adatBlokk.set(4, adatBlokk.size() - 5);

        // crc beállítás
        adatBlokk.add(crc(adatBlokk));

        // fejléc: 55, hossz LSB, MSB
        header(adatBlokk, true);

        // The checksum covers everything after F9, count included. The 55 header is added
        // afterwards, so it stays outside the checksum. For 3 body bytes there are 5 + 3 + 1 = 9
        // elements, so the header is 55 09 00.
        allBlokk.addAll(adatBlokk);

        adatBlokk = null;
    }

    // -------------------------------------------------------------------------

    private static List<Integer> zaroBlokk() {
        ArrayList<Integer> blokk = new ArrayList<>();

        // Without RUN the closing block has only the marker, the sequence number and the checksum.
        if (xesj.zombi.compiler.Compiler.run == null) {
            // jelzőbyte
            blokk.add(Au.hexToInt("B1"));

            // sorszám
            blokk.add(sorszam());

            // crc
            blokk.add(crc(blokk));

        } else {

            int run = xesj.zombi.compiler.Compiler.run.intValue();
            // jelzőbyte
            blokk.add(Au.hexToInt("B9"));

            // sorszám
            blokk.add(sorszam());

            // RUN cím LSB
            blokk.add(run % 256);

            // RUN cím MSB
            blokk.add(run / 256);

            // crc
            blokk.add(crc(blokk));
        }

        // fejléc: AA, hossz LSB, MSB
        header(blokk, false);

        return blokk;
    }

    // -------------------------------------------------------------------------

    /**
     * A blokk elejére 3 byte fejlécet szúr be: 55 (normál) vagy AA (záró),
     * majd a blokk eredeti hossza LSB, MSB sorrendben.
     */
    private static void header(List<Integer> blokk, boolean isNormal) {

        // This length does not include the 3 header bytes that are inserted.
        int hossz = blokk.size();

        // az elejébe beszúrjuk a jelzőbyte-ot
        blokk.add(0, Au.hexToInt(isNormal ? "55" : "AA"));

        // a blokk hossza
        blokk.add(1, hossz % 256);
        blokk.add(2, hossz / 256);
    }

    /** Ellenőrzőösszeg: az első elem utáni elemek összege, 256-tal vett maradék */
    private static int crc(List<Integer> blokk) {

        // Example: F9 01 00 10 02 AA BB gives 0x01 + 0x00 + 0x10 + 0x02 + 0xAA + 0xBB = 0x178, so
        // the checksum is 0x78.
        int sum = 0;

        // az első elem (jelzőbyte) nem számít bele
        for (int i = 1; i < blokk.size(); i++) {
            sum += blokk.get(i);
        }

        // csak az összeg utolsó byte-ja kell
        return sum % 256;
    }

    // -------------------------------------------------------------------------

    /* sorszám számítás (BCD):
     * 0x00 ... 0x09
     * 0x10 ... 0x19
     * ...
     * 0x90 ... 0x99
     * 0x00 ...
     */
    private static int sorszam() {
        // The number is BCD: 153 is 0x99 and wraps to 0. When the low digit is 9, adding 7 jumps
        // to the next ten, e.g. 0x19 (25) + 7 = 0x20 (32).
        if (blokkSorszam == 153) {
            blokkSorszam = 0;
        } else {
            if ((blokkSorszam - 9) % 16 == 0) {
                blokkSorszam = blokkSorszam + 7;
            } else {
                blokkSorszam++;
            }
        }
        return blokkSorszam;
    }
}
