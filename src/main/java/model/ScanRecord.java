package model;

import com.bellavex.petscan.chipreader.Transponder;

import io.realm.RealmObject;
import io.realm.a0_2;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ScanRecord extends RealmObject implements a0_2 {

    public Transponder transponder;
    Date timestamp;
    public String text;
    double amount;
    double ratio;
    int count;
    String summary;

    public ScanRecord() {
        // Runs before the defaults below, so a proxy subclass has its object context before the
        // overridable setters are called.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults go through the setters, not the fields: no transponder, the creation time,
        // empty text and summary, count 0, and -1.0 for amount and ratio.
        setTransponder(null);
        setDate(new Date());
        this.setTemperature("");
        this.setLatitude(-1.0);
        this.setLongitude(-1.0);
        this.setAccuracy(0);
        this.setSummary("");
    }

    @Override
    public void setLatitude(double amount) {
        this.amount = amount;
    }

    @Override
    public void setTemperature(String text) {
        this.text = text;
    }

    @Override
    public Transponder getTransponder() {
        return transponder;
    }

    @Override
    public double getLatitude() {
        return amount;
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
        return ratio;
    }

    @Override
    public void setLongitude(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public String getTemperature() {
        return text;
    }

    @Override
    public int getAccuracy() {
        return count;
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
    public void setAccuracy(int count) {
        this.count = count;
    }

    @Override
    public void setDate(Date timestamp) {
        this.timestamp = timestamp;
    }
}
