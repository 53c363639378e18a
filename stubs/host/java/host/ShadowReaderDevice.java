/*
 * Part of the host (Robolectric): a Bluetooth device shadow that hands each insecure RFCOMM
 * socket the app opens to the chip reader stand-in paired at that address.
 */
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ChipReaderStandIn.onSocketCreated(device, socket);
        return socket;
    }
}
