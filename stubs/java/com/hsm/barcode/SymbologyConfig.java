/*
 * Stand-in for the Honeywell decoder SDK's SymbologyConfig (com.hsm.barcode, see Decoder): one
 * symbology's flags (1: enabled) and lengths; Mask says which of them a set applies.
 */
package com.hsm.barcode;

public class SymbologyConfig {
    public int symID;
    public int Mask;
    public int Flags;
    public int MinLength;
    public int MaxLength;

    public SymbologyConfig(int symID) {
        this.symID = symID;
    }
}
