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
        c(null);
        z(new Date());
        this.B("");
        this.A(-1.0);
        this.j(-1.0);
        this.w(0);
        this.s("");
    }

    @Override
    public void A(double amount) {
        this.amount = amount;
    }

    @Override
    public void B(String text) {
        this.text = text;
    }

    @Override
    public Transponder D() {
        return transponder;
    }

    @Override
    public double a() {
        return amount;
    }

    @Override
    public void c(Transponder transponder) {
        this.transponder = transponder;
    }

    @Override
    public Date d() {
        return timestamp;
    }

    @Override
    public double h() {
        return ratio;
    }

    @Override
    public void j(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public String l() {
        return text;
    }

    @Override
    public int o() {
        return count;
    }

    @Override
    public String r() {
        return summary;
    }

    @Override
    public void s(String summary) {
        this.summary = summary;
    }

    @Override
    public void w(int count) {
        this.count = count;
    }

    @Override
    public void z(Date timestamp) {
        this.timestamp = timestamp;
    }
}
