// Host-side glue for the stand-ins (Robolectric Bluetooth), not project code.
package standin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Records every server socket the code under test opens, by service name, so a peer can connect to it. */
@Implements(BluetoothAdapter.class)
public class CapturingShadowBluetoothAdapter extends ShadowBluetoothAdapter {
  private static final Map<String, BlockingQueue<BluetoothServerSocket>> SERVERS = new ConcurrentHashMap<>();

  private static BlockingQueue<BluetoothServerSocket> servers(String name) {
    return SERVERS.computeIfAbsent(name, n -> new LinkedBlockingQueue<>());
  }

  @Implementation
  @Override
  protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
    BluetoothServerSocket s = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    servers(name).add(s);
    return s;
  }

  /** The next open server socket under that name, or null if none opens in time. */
  public static BluetoothServerSocket take(String name, long timeoutMs) throws InterruptedException {
    BluetoothServerSocket s;
    do {
      s = servers(name).poll(timeoutMs, TimeUnit.MILLISECONDS);
    } while (s != null && ((ClosableShadowBluetoothServerSocket) Shadow.extract(s)).isClosed());
    return s;
  }

  @Resetter
  public static void reset() {
    ShadowBluetoothAdapter.reset();
    SERVERS.clear();
  }
}
