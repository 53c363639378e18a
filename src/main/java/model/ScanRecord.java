/*
 * Holds one stored scan as a Realm object: the transponder read, when the record was made, a
 * temperature string, latitude and longitude, an integer accuracy and a summary text. Every field
 * has a getter and setter pair declared by the generated proxy interface, and the constructor sets
 * each field through those setters.
 */
package model;

import com.bellavex.petscan.chipreader.Transponder;

import io.realm.RealmObject;
import io.realm.model_ScanRecordRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ScanRecord extends RealmObject implements model_ScanRecordRealmProxyInterface {

    public Transponder transponder;
    /**
     * Package-private, and reached only through getDate and setDate rather than through accessors
     * named after the field.
     */
    Date timestamp;
    public String temperature;
    double latitude;
    double longitude;
    int accuracy;
    String summary;

    public ScanRecord() {
        // On a Realm-generated proxy the object context is injected here first, so the setter
        // calls that follow run after it is in place.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults go through the setters, not the fields: no transponder, the creation time,
        // empty temperature and summary, accuracy 0, and -1.0 for latitude and longitude.
        setTransponder(null);
        // Each new record is stamped with the moment it was constructed; to keep a different time,
        // call setDate afterwards.
        setDate(new Date());
        this.setTemperature("");
        this.setLatitude(-1.0);
        this.setLongitude(-1.0);
        this.setAccuracy(0);
        this.setSummary("");
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    @Override
    public Transponder getTransponder() {
        return transponder;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setTransponder(Transponder transponder) {
        this.transponder = transponder;
    }

    @Override
    public Date getDate() {
        return timestamp;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getTemperature() {
        return temperature;
    }

    @Override
    public int getAccuracy() {
        return accuracy;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void setDate(Date timestamp) {
        this.timestamp = timestamp;
    }
}
