/* Stand-in for Realm's base class of stored objects (see Realm): a stored object knows its Realm. */
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    transient Realm realm;

    public void deleteFromRealm() {
        if (realm != null) realm.remove(this);
        realm = null;
    }
}
