/* Stand-in for the accessor interface Realm generates for Transponder (see Realm). */
package io.realm;

/**
 * Realm's generated interface names these realmGet$id, realmSet$id and so on.
 */
public interface com_bellavex_petscan_chipreader_TransponderRealmProxyInterface {
    String getId();

    void setId(String id);

    byte getType();

    void setType(byte type);

    String getRegion();

    void setRegion(String region);

    String getSerial();

    void setSerial(String serial);

    String getNotes();

    void setNotes(String notes);

    String getLabel();

    void setLabel(String label);

    String getCode();

    void setCode(String code);

    byte[] getData();

    void setData(byte[] data);
}
