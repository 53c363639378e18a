/*
 * Stand-in for Realm's schema (see Realm). Objects are stored as whole Java objects here, so a
 * class's fields are its schema and a migration's field changes have nothing more to do.
 */
package io.realm;

public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
