/*
 * The start (README): runs the app in Robolectric, its host here, with the chip reader stand-in
 * paired as a bonded classic device whose address the app has saved. The user allows the
 * permissions and taps the reader button; once the reader is connected the main screen is written
 * to target/start/main-screen.png. Run it with:
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import host.AppHost;
import host.ChipReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.registerSounds();
        ChipReaderStandIn reader = new ChipReaderStandIn("V8BT", "00:80:25:4A:10:01", "V8BT 18.4");
        reader.pair();
        new DeviceSettings(RuntimeEnvironment.getApplication()).setDeviceMac(reader.address);

        Activity main = AppHost.launch().get();
        AppHost.answerPermissions(main, true);
        main.findViewById(R.id.reader_button).performClick();
        TextView battery = main.findViewById(R.id.battery_label);
        assertTrue("the reader connects", AppHost.await(() -> battery.getText().length() > 0, 30000));
        AppHost.await(() -> false, 1000);

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/main-screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen connected to " + reader.name + ": " + png.getAbsolutePath());
    }
}
