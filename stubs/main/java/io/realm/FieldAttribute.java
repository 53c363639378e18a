/* Stand-in for Realm's field attributes (see RealmSchema). */
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
