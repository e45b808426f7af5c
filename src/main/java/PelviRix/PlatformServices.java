/*
 * Interface for platform calls: reading and setting address reuse on datagram sockets, listing
 * file system roots, and opening random-access files with a given length.
 */
package PelviRix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;

public interface PlatformServices {
	boolean isReuseAddress(DatagramSocket instance);

	DatagramSocket bindDatagramSocket(InetAddress host, int port, boolean reuseAddress) throws IOException;

	File[] listRootDirectories();

	RandomAccessFile openRandomAccessFile(String path, long length) throws IOException;
}
