/* Stand-in for one class's schema in a migration (see RealmSchema). */
package io.realm;

public class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
