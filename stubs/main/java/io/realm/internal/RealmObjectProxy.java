/* Stand-in for the proxy type Realm generates for stored classes (see io.realm.Realm); none is generated here. */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
