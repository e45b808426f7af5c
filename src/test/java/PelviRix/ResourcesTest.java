package PelviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesTest {
	@Test
	void platformIoBindsListsRootsAndSizesFiles(@TempDir Path dir) throws Exception {
		PlatformIoSupport io = new PlatformIoSupport();
		try (DatagramSocket socket = io.bindDatagramSocket(InetAddress.getByName("127.0.0.1"), 0, true)) {
			assertTrue(socket.isBound());
			assertTrue(io.isReuseAddress(socket));
		}
		assertTrue(io.listRootDirectories().length > 0);
		try (RandomAccessFile file = io.openRandomAccessFile(dir.resolve("data").toString(), 1234)) {
			assertEquals(1234, file.length());
		}
	}

	@Test
	void sitesListKeepsItsSettings() throws Exception {
		SitesResourceList list = new SitesResourceList(null, null);
		assertEquals("?search=*", list.config("ListSitesParams"));
		list.config("ListSitesParams=?search=docs");
		assertEquals("?search=docs", list.config("ListSitesParams"));
		list.config("IncludeResourceColumns=true");
		assertEquals("True", list.config("IncludeResourceColumns"));
		list.config("ResourceColumnsCount=2");
		list.config("ResourceColumnsName[1]=To");
		list.config("ResourceColumnsValue[1]=+1555");
		assertEquals("2", list.config("ResourceColumnsCount"));
		assertEquals("To", list.config("ResourceColumnsName[1]"));
		assertEquals("+1555", list.config("ResourceColumnsValue[1]"));
		for (String setting : new String[] { "ResourceColumnsName[2]", "ResourceColumnsValue[-1]", "SitesDisplayName[0]" }) {
			assertEquals("Invalid index.", assertThrows(ComponentException.class, () -> list.config(setting)).getMessage());
		}
		list.reset();
		assertEquals("?search=*", list.config("ListSitesParams"));
		assertEquals("0", list.config("ResourceColumnsCount"));
	}
}
