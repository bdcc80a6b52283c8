// Host-side glue for the stand-ins (Robolectric Bluetooth), not project code.
package standin.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/** Like ShadowBluetoothServerSocket, but close() from another thread aborts a blocked accept(). */
@Implements(BluetoothServerSocket.class)
public class ClosableShadowBluetoothServerSocket extends ShadowBluetoothServerSocket {
  private static final Object CLOSED = new Object();
  private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
  private volatile boolean closed;

  @Override
  public BluetoothSocket deviceConnected(BluetoothDevice device) {
    BluetoothSocket s = super.deviceConnected(device); // creates the socket (package-private factory)
    queue.add(s);
    return s;
  }

  @Implementation
  @Override
  protected BluetoothSocket accept(int timeout) throws IOException {
    if (closed) throw new IOException("Socket closed");
    Object o;
    try {
      o = timeout == -1 ? queue.take() : queue.poll(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    if (o == null) throw new IOException("Timeout occurred");
    if (o == CLOSED) {
      queue.add(CLOSED);
      throw new IOException("Socket closed");
    }
    BluetoothSocket s = (BluetoothSocket) o;
    s.connect();
    return s;
  }

  public boolean isClosed() {
    return closed;
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    closed = true;
    queue.add(CLOSED);
  }
}
