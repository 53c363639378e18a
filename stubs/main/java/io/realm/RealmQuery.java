/* Stand-in for Realm's query (see Realm): filters the stored objects of one class. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    /**
     * Filters at once into a new list, while Realm runs its query only when findFirst, findAll or
     * count is called.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> matching = new ArrayList<>();
        for (E row : rows)
            if (Objects.equals(value, fieldValue(row, fieldName))) matching.add(row);
        return new RealmQuery<>(matching);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    public long count() {
        return rows.size();
    }

    private static Object fieldValue(Object row, String fieldName) {
        for (Class<?> type = row.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(row);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + row.getClass());
    }
}
