/*
 * Stand-in for Realm's database, whose native core is built for Android devices only and cannot
 * load here. Objects are kept in memory, written whole to the configured file in the app's files
 * folder at the end of each transaction, and read back when the Realm is opened; the migration is
 * called when the stored schema version is older than the configuration's.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;

    private final RealmConfiguration configuration;
    private final File file;
    private LinkedHashMap<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The app opens its Realm with getInstance(configuration) only, so there is nothing to keep. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * Each call makes a new Realm and reads the file again, while Realm hands back one cached,
     * counted instance per thread and configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    @SuppressWarnings("unchecked")
    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        file = new File(applicationContext.getFilesDir(), configuration.name);
        if (!file.exists()) return;
        long storedVersion;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            storedVersion = in.readLong();
            tables = (LinkedHashMap<Class<?>, List<RealmObject>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        for (List<RealmObject> rows : tables.values())
            for (RealmObject row : rows) row.realm = this;
        // A stored version above the configured one, or an older one with no migration, passes
        // silently here, where Realm throws; the migration is also given an empty DynamicRealm
        // rather than the stored data.
        if (storedVersion < configuration.schemaVersion && configuration.migration != null)
            configuration.migration.migrate(new DynamicRealm(), storedVersion, configuration.schemaVersion);
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * If the transaction throws, its changes are not rolled back as in Realm: they stay in memory
     * and are not written.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(configuration.schemaVersion);
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(rows(type));
    }

    /** Stores a copy of the object; a linked object that is stored already is linked, not copied. */
    public void insert(RealmObject object) {
        store(object);
    }

    /**
     * Changes need no open transaction here, while Realm throws IllegalStateException outside one.
     */
    public void delete(Class<? extends RealmObject> type) {
        for (RealmObject row : rows(type)) row.realm = null;
        rows(type).clear();
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copy(object, false));
        return copies;
    }

    void remove(RealmObject object) {
        rows(object.getClass()).remove(object);
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> rows(Class<E> type) {
        return (List<E>) tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private RealmObject store(RealmObject object) {
        if (object.realm == this) return object;
        RealmObject managed = copy(object, true);
        managed.realm = this;
        rows((Class<RealmObject>) managed.getClass()).add(managed);
        return managed;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E source, boolean storeLinks) {
        try {
            E target = (E) source.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> type = source.getClass(); type != RealmObject.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object value = field.get(source);
                    if (value instanceof RealmObject)
                        value = storeLinks ? store((RealmObject) value) : copy((RealmObject) value, false);
                    field.set(target, value);
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass(), e);
        }
    }
}
