/* Stand-in for the accessor interface Realm generates for model.ScanRecord (see Realm). */
package io.realm;

import com.bellavex.petscan.chipreader.Transponder;

import java.util.Date;

/**
 * Declares get/set pairs for a scan's transponder, date, temperature, coordinates, accuracy and
 * summary.
 */
public interface model_ScanRecordRealmProxyInterface {
    Transponder getTransponder();

    void setTransponder(Transponder transponder);

    Date getDate();

    void setDate(Date timestamp);

    String getTemperature();

    void setTemperature(String temperature);

    double getLatitude();

    void setLatitude(double latitude);

    double getLongitude();

    void setLongitude(double longitude);

    int getAccuracy();

    void setAccuracy(int accuracy);

    String getSummary();

    void setSummary(String summary);
}
