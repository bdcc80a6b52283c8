// Host-side glue for the stand-ins (Robolectric Bluetooth), not project code.
package standin.bluetooth;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** BluetoothSocket whose streams are thread-agnostic pipes; close() behaves like a real socket. */
@Implements(BluetoothSocket.class)
public class PipeShadowBluetoothSocket extends ShadowBluetoothSocket {
  /** test writes {@code toApp.out()}, app reads socket.getInputStream(). */
  public final BytePipe toApp = new BytePipe();
  /** app writes socket.getOutputStream(), test reads {@code fromApp.in()}. */
  public final BytePipe fromApp = new BytePipe();

  @Implementation
  @Override
  protected InputStream getInputStream() {
    return toApp.in();
  }

  @Implementation
  @Override
  protected OutputStream getOutputStream() {
    return fromApp.out();
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    super.close();
    toApp.in().close(); // unblocks an app read with IOException, like a real socket
    fromApp.out().close(); // test side sees EOF
  }
}
