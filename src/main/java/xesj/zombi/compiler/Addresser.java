/*
 * Assigns addresses to source rows and fills Compiler.symbols with label values, in two passes
 * over Compiler.source. The first pass walks the rows in order with a running address. .ORG sets
 * that address; .DB, .DW, .DS and machine instructions take the current address, store their
 * label, then advance it by their size; .EQU and .RUN are skipped. The second pass evaluates the
 * .EQU rows after every address label is stored. Only the first pass sets row.addr, and Byter
 * produces no bytes for rows left without one.
 */
package xesj.zombi.compiler;

class Addresser {

    /**
     * Shared message for a row whose last byte would lie above Ntype.WU.max.
     */
    static final String MEMOUT = "az utasítás címe a memórián kívülre mutat (65535-nél nagyobb)";

    /**
     * A címkék és .EQU címkék értékét határozza meg.
     */
    static void doit() {

        // a program aktuális címe
        long addr = 0;

        // a programban szerepel-e utasítás
        boolean voltUtasitas = false;

        //----------------------------------------------------------------------------------------
        //
        // először a nem .EQU címkéket kezelem

        for (Row row : Compiler.source) {

            // Rows with no instruction are skipped before the .ORG check, so comment-only rows may
            // come before the first .ORG.
            if (row.utasitas == null)
                continue; // pl. csak megjegyzés volt a sorban

            // Only the first row with an instruction must be .ORG; after that voltUtasitas stays
            // true, so later .ORG rows are allowed and restart the running address.
            if (!row.utasitas.equals(".ORG") && !voltUtasitas)
                throw new CompilerException(row, "a program első utasításának .ORG -nak kell lennie");

            voltUtasitas = true;

            // .RUN is handled in Byter, and .EQU waits for the second pass; neither takes an
            // address.
            if (row.utasitas.equals(".EQU") || row.utasitas.equals(".RUN")) {
                // egyelőre ezekkel nem foglalkozom ebben a körben, a későbbiekben kezelem
                continue;
            }

            // bejegyzem a címkéket a Compiler.symbols map-be, ezek értékét előre ismerem
            if (row.utasitas.equals(".ORG")) {
                if (row.operandusExp == null)
                    throw new CompilerException(row, ".ORG esetén kötelező az operandus használata");
                // The pattern "n00" means exactly one expression, which is found in expStr[0].
                if (!row.operandusExp.equals("n00"))
                    throw new CompilerException(row,
                            ".ORG esetén az operandusnak egyetlen kifejezésnek kell lennie");

                // An .ORG row gets no row.addr and no symbol; it only moves addr. If its operand
                // evaluates to 0x8000, the next row starts at 0x8000.
                addr = Eval.value(row.rowNumber, row.expStr[0]);

                if (addr < Ntype.WU.min || addr > Ntype.WU.max)
                    throw new CompilerException(row, ".ORG esetén az operandusnak " + Ntype.WU.min +
                            "..." + Ntype.WU.max + " tartományban kell lennie, de az érték: " + addr);

            } else if (row.utasitas.equals(".DB")) {
                if (row.operandusExp == null)
                    throw new CompilerException(row, ".DB esetén kötelező az operandus használata");
                // The operand pattern must be a leading part of Compiler.N100 that does not end in
                // a comma, that is, a complete comma-separated run of expressions; their count in
                // expStr gives the size.
                if (!Compiler.N100.startsWith(row.operandusExp) ||
                        row.operandusExp.endsWith(","))
                    throw new CompilerException(row, ".DB esetén az operandusnak " +
                            "vesszővel elválasztott kifejezéseknek kell lennie");

                row.addr = addr;
                storeSym(row);
                // One byte per expression: three expressions at 0x8000 move addr to 0x8003.
                addr += row.expStr.length;

                // addr now points just past the row, so addr - 1 is its last byte; a row ending
                // exactly at WU.max is accepted.
                if (addr - 1 > Ntype.WU.max)
                    throw new CompilerException(row, MEMOUT);

            } else if (row.utasitas.equals(".DW")) {
                if (row.operandusExp == null)
                    throw new CompilerException(row, ".DW esetén kötelező az operandus használata");
                if (!Compiler.N100.startsWith(row.operandusExp) ||
                        row.operandusExp.endsWith(","))
                    throw new CompilerException(row, ".DW esetén az operandusnak " +
                            "vesszővel elválasztott kifejezéseknek kell lennie");

                row.addr = addr;
                storeSym(row);
                // Two bytes per expression: two expressions at 0x8000 occupy up to 0x8003, and the
                // next row starts at 0x8004.
                addr += row.expStr.length * 2;

                if (addr - 1 > Ntype.WU.max)
                    throw new CompilerException(row, MEMOUT);

            } else if (row.utasitas.equals(".DS")) {
                if (row.operandusExp == null)
                    throw new CompilerException(row, ".DS esetén kötelező az operandus használata");
                if (!row.operandusExp.equals("n00"))
                    throw new CompilerException(row,
                            ".DS esetén az operandusnak egyetlen kifejezésnek kell lennie");

                // Evaluated here because the size is needed now; Byter evaluates it again and
                // relies on this range check.
                long storage = Eval.value(row.rowNumber, row.expStr[0]);

                if (storage < Ntype.WU.min || storage > Ntype.WU.max)
                    throw new CompilerException(row, ".DS esetén az operandusnak " + Ntype.WU.min +
                            "..." + Ntype.WU.max + " tartományban kell lennie, de az érték: " + storage);

                row.addr = addr;
                storeSym(row);
                addr += storage;

                if (addr - 1 > Ntype.WU.max)
                    throw new CompilerException(row, MEMOUT);

            } else { // tehát valamilyen gépi kódú utasítás

                // The key is the mnemonic alone, or the mnemonic, a space and the operand pattern;
                // only byteLength is used here, and Byter fetches the bytes later.
                String key = row.utasitas + (row.operandusExp == null ? "" : " " + row.operandusExp);
                Detail detail = Dictionary.map.get(key);

                if (detail == null)
                    throw new CompilerException(row,
                            "az utasítás nem található a fordítási szótárban: " + key);

                row.addr = addr;
                storeSym(row);
                addr += detail.byteLength;

                if (addr - 1 > Ntype.WU.max)
                    throw new CompilerException(row, MEMOUT);

            }
        }

        //----------------------------------------------------------------------------------------
        //
        // most már csak a .EQU címkéket kezelem

        for (Row row : Compiler.source) {

            if (row.utasitas == null)
                continue; // pl. csak megjegyzés volt a sorban

            // Every address label is already in symbols by the time these rows are evaluated.
            if (row.utasitas.equals(".EQU")) {
                if (row.cimke == null)
                    throw new CompilerException(row, ".EQU esetén kötelező a cimke használata");
                if (row.operandusExp == null)
                    throw new CompilerException(row, ".EQU esetén kötelező az operandus használata");
                if (!row.operandusExp.equals("n00"))
                    throw new CompilerException(row,
                            ".EQU esetén az operandusnak egyetlen kifejezésnek kell lennie");

                long value = Eval.value(row.rowNumber, row.expStr[0]);
                // put returns the previous binding, so a label already used for an address or an
                // earlier .EQU is rejected as a duplicate.
                if (Compiler.symbols.put(row.cimke, value) != null)
                    throw new CompilerException(row, "ez a cimke már definiált: " + row.cimke);
            }
        }
    }

    /**
     * @param row a feldolgozás alatt lévő sor
     */
    private static void storeSym(Row row) {
        // Rows without a label store nothing.
        if (row.cimke == null)
            return;
        if (Compiler.symbols.put(row.cimke, row.addr) != null)
            throw new CompilerException(row, "ez a cimke már definiált: " + row.cimke);
    }

}
