/*
 * Realm model for one scanned transponder, with its type kept as a byte holding a TransponderType
 * ordinal. typeFromPrefix turns an id's leading text into that byte. getNumber, getPrefix and
 * typeLabel read the byte back through TransponderType.values() to split the id and name the type.
 * The constructor gives every field a non-null empty value and type 0, which is none.
 */
package com.bellavex.petscan.chipreader;

import io.realm.RealmObject;

public class Transponder extends RealmObject implements io.realm.com_bellavex_petscan_chipreader_TransponderRealmProxyInterface {

    /**
     * The order is persisted: ordinals are stored in type and read back through values()[getType()].
     * Reordering or inserting entries changes the meaning of stored records. A stored value out of
     * range throws ArrayIndexOutOfBoundsException.
     */
    public enum TransponderType {none, HDX, iHDX, FDXA, FDXB, iFDXB, EM4102, WDT1, WDT2};


    /**
     * The full id; getNumber drops its first four characters for the HDX, iHDX, FDXB and iFDXB
     * types.
     */
    public String id;
    /**
     * Holds a TransponderType ordinal rather than an enum value; see typeFromPrefix.
     */
    public byte type;
    String region;
    String serial;
    String notes;
    String label;
    String code;
    byte[] data;

    public Transponder() {
        setId("");
        setType((byte)0);
        setRegion("");
        setSerial("");
        setNotes("");
        setLabel("");
        setCode("");
        setData(new byte[0]);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Tests the prefixes in this order and returns the first match, or none (0) when nothing
     * matches. For example "FDXB 900123" gives FDXB's ordinal 4, while "iFDXB..." does not start
     * with "FDXB", so it reaches the iFDXB test and gives 5. Matching is case-sensitive.
     */
    static byte typeFromPrefix(String prefix) {
        return (byte)
                (prefix.startsWith("HDX") ? TransponderType.HDX.ordinal() :
                        prefix.startsWith("iHDX") ? TransponderType.iHDX.ordinal() :
                                prefix.startsWith("FDXA") ? TransponderType.FDXA.ordinal() :
                                        prefix.startsWith("FDXB") ? TransponderType.FDXB.ordinal() :
                                                prefix.startsWith("iFDXB") ? TransponderType.iFDXB.ordinal() :
                                                        prefix.startsWith("EM4102") ? TransponderType.EM4102.ordinal() :
                                                                prefix.startsWith("WDT1") ? TransponderType.WDT1.ordinal() :
                                                                        prefix.startsWith("WDT2") ? TransponderType.WDT2.ordinal() :
                                                                                TransponderType.none.ordinal()
                );
    }

    /**
     * For HDX, iHDX, FDXB and iFDXB it drops the id's first four characters and trims, so "FDXB
     * 900123" gives "900123"; for those types an id shorter than four characters throws
     * StringIndexOutOfBoundsException. Other types return the whole trimmed id.
     */
    public String getNumber() {
        switch (TransponderType.values()[getType()]) {
            case iHDX:
            case HDX:
            case iFDXB:
            case FDXB: {
                return getId().substring(4).trim();
            }
            default:
                return getId().trim();
        }
    }

    /**
     * Returns the id's first three characters for the same four types and an empty string for all
     * other types; an id shorter than three characters throws StringIndexOutOfBoundsException.
     */
    public String getPrefix() {
        switch (TransponderType.values()[getType()]) {
            case iHDX:
            case HDX:
            case iFDXB:
            case FDXB: {
                return getId().substring(0,3);
            }
            default:
                return "";
        }
    }

    /**
     * Display label for a type. Labels match the enum names except for WDT2, which has its own
     * label, and none maps to UNKNOWN through the default branch.
     */
    public static String typeName(TransponderType type) {
        switch (type) {
            case HDX:
                return "HDX";
            case iHDX:
                return "iHDX";
            case FDXA:
                return "FDXA";
            case FDXB:
                return "FDXB";
            case iFDXB:
                return "iFDXB";
            case EM4102:
                return "EM4102";
            case WDT1:
                return "WDT1";
            case WDT2:
                return "FeverCheck";
            default:
                return "UNKNOWN";
        }
    }

    String typeLabel() {
        return typeName(TransponderType.values()[getType()]);
    }

    @Override
    public String toString() {
        // Formats as label and id, e.g. "FDXB: FDXB 900123".
        return String.format("%s: %s", typeLabel(), getId());
    }
}
