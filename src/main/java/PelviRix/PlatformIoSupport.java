/*
 * Supplies datagram socket, filesystem root and random access file helpers. Reading the
 * reuse-address flag returns false on any error, and binding falls back to a plain constructor
 * when the configurable path fails.
 */
package PelviRix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlatformIoSupport extends PlatformBase
        implements PlatformServices {

  @Override
  public boolean isReuseAddress(DatagramSocket instance) {
    try {
      return instance.getReuseAddress();
    } catch (Throwable ex) {
    }
    return false;
  }

  @Override
  public DatagramSocket bindDatagramSocket(InetAddress host, int port, boolean reuseAddress)
          throws IOException {
    DatagramSocket socket = null;
    try {
      // Created unbound so reuse-address can be set before bind, since changing it after binding
      // has undefined effect.
      socket = new DatagramSocket(null);
      socket.setReuseAddress(reuseAddress);
      socket.bind(new InetSocketAddress(host, port));
      return socket;
    } catch (Throwable ex) {
      // The half-built socket is closed on any failure, then the constructor binds without the
      // reuse setting.
      if (socket != null) {
        socket.close();
      }
    }
    return new DatagramSocket(port, host);
  }

  @Override
  public File[] listRootDirectories() {
    return File.listRoots();
  }

  @Override
  public RandomAccessFile openRandomAccessFile(String path, long length) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(path, "rw");
    try {
      // Seeking then setting length leaves exactly length bytes with the pointer at the end; on
      // failure the file is closed before rethrowing.
      raf.seek(length);
      raf.setLength(length);
    } catch (IOException ex) {
      raf.close();
      throw ex;
    }
    return raf;
  }
}
