package PelviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemotingDaemonTest {
	static final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator;
	static Process stub;
	static String connection;

	@BeforeAll
	static void startStub() throws Exception {
		int port = freePort();
		stub = new ProcessBuilder(java + "java", "stubs/TwilioStub.java", "" + port, "AC00000000000000000000000000000001", "token").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		connection = "AccountSid=AC00000000000000000000000000000001;AuthToken=token;URL=http://127.0.0.1:" + port + "/";
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static RemotingServer start(String... args) throws Exception {
		RemotingServer server = new RemotingServer();
		RemotingDaemon.startServer(server, RemotingDaemon.parseArgs(args), RemotingDaemon.NAME);
		return server;
	}

	static int refusal(String url, String user, String password) {
		return assertThrows(SQLException.class, () -> DriverManager.getConnection(url, user, password).close()).getErrorCode();
	}

	@Test
	void mysqlClientQueriesTwilioThroughTheDaemon() throws Exception {
		int port = freePort();
		RemotingServer server = start("-u", "alice", "-p", "pw", "-d", "twilio", "-c", connection, "-P", "" + port);
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/twilio", "alice", "pw"); Statement s = c.createStatement()) {
			assertEquals(1, s.executeUpdate("INSERT INTO Messages (`To`, `From`, Body) VALUES ('+1555', '+1666', 'hi')"));
			ResultSet rs = s.executeQuery("SELECT Sid, `To` FROM Messages WHERE Body = 'hi'");
			assertTrue(rs.next());
			String sid = rs.getString(1);
			assertEquals("+1555", rs.getString("To"));
			assertEquals(1, s.executeUpdate("UPDATE Messages SET Body = 'bye' WHERE Sid = '" + sid + "'"));
			rs = s.executeQuery("SELECT Body FROM Messages WHERE Sid = '" + sid + "'");
			assertTrue(rs.next());
			assertEquals("bye", rs.getString(1));
			assertEquals(1, s.executeUpdate("DELETE FROM Messages WHERE Sid = '" + sid + "'"));
			assertFalse(s.executeQuery("SELECT * FROM Messages WHERE Sid = '" + sid + "'").next());
			assertEquals(2, s.executeQuery("SELECT * FROM ConferenceParticipants WHERE ConferenceSid = 'CF1'").getMetaData().getColumnCount());
			assertEquals(1146, assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Nope")).getErrorCode());
		} finally {
			server.stop();
		}
	}

	@Test
	void iniFileConfiguresUsersGrantsVariablesLogAndLimits(@TempDir Path dir) throws Exception {
		int port = freePort();
		Path log = dir.resolve("daemon.log");
		Path ini = dir.resolve("daemon.ini");
		Files.writeString(ini, "[mysqld]\nport = " + port + "\nmax-connections = 2\nverbosity = 2\nlogfile = " + log + "\nlogrotationscheme = 0\n"
				+ "[users]\nalice = apw\nbob = bpw\n[databases]\ntwilio = \"" + connection + "\"\nother = " + connection.replace("token", "wrong") + "\n"
				+ "[acl]\ntwilio = alice, bob\nother = alice\n[mysql_vars]\nversion_comment = Twilio it's\n");
		RemotingServer server = start("-f", ini.toString());
		String url = "jdbc:mariadb://127.0.0.1:" + port + "/";
		try (Connection c = DriverManager.getConnection(url + "other", "alice", "apw")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT @@version_comment");
			assertTrue(rs.next());
			assertEquals("Twilio it's", rs.getString(1));
			assertEquals(1044, refusal(url + "other", "bob", "bpw"));
			assertEquals(1045, refusal(url + "twilio", "bob", "apw"));
			assertEquals(1049, refusal(url + "nowhere", "alice", "apw"));
			try (Connection second = DriverManager.getConnection(url + "twilio", "bob", "bpw")) {
				assertEquals(1040, refusal(url + "twilio", "bob", "bpw"));
			}
		}
		server.stop();
		start("-f", ini.toString(), "-d", "twilio", "-P", "" + freePort()).stop();
		String text = Files.readString(log);
		assertTrue(text.contains("running on port " + port), text);
		assertTrue(text.contains("AuthToken=********") && !text.contains("token;"), text);
	}

	@Test
	void sslCertificateTurnsOnTls(@TempDir Path dir) throws Exception {
		String pfx = dir.resolve("server.pfx").toString();
		assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", pfx, "-storepass", "secret", "-alias", "server").start().waitFor());
		int port = freePort();
		Path ini = dir.resolve("ssl.ini");
		Files.writeString(ini, "[mysqld]\nssl-cert = " + pfx + "\nssl-password = secret\n");
		RemotingServer server = start("-f", ini.toString(), "-u", "alice", "-p", "pw", "-d", "twilio", "-c", connection, "-P", "" + port);
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/twilio?sslMode=trust", "alice", "pw")) {
			ResultSet rs = c.createStatement().executeQuery("SHOW TABLES");
			assertTrue(rs.next());
		} finally {
			server.stop();
		}
		Files.writeString(ini, "[mysqld]\nssl-cert = " + pfx + ".missing\n");
		assertThrows(ConfigException.class, () -> start("-f", ini.toString(), "-u", "alice", "-p", "pw", "-d", "twilio", "-c", connection, "-P", "" + freePort()));
	}

	@Test
	void tdsClientQueriesTwilioThroughTheDaemon() throws Exception {
		int port = freePort();
		RemotingServer server = start("-t", "TDS", "-u", "alice", "-p", "pw", "-d", "twilio", "-c", connection, "-P", "" + port);
		String url = "jdbc:jtds:sqlserver://127.0.0.1:" + port + "/twilio";
		try (Connection c = DriverManager.getConnection(url, "alice", "pw"); Statement s = c.createStatement()) {
			assertEquals(1, s.executeUpdate("INSERT INTO Messages ([To], [From], Body) VALUES ('+1777', '+1888', 'tds')"));
			ResultSet rs = s.executeQuery("SELECT Body, [To] FROM Messages WHERE [To] = '+1777'");
			assertTrue(rs.next());
			assertEquals("tds", rs.getString(1));
			assertEquals(1, s.executeUpdate("INSERT INTO Messages ([To], [From], Body) VALUES ('+1999', '+1888', 'a; b\nSELECT c')"));
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				assertThrows(SQLException.class, () -> s.executeQuery("SELECT Body FROM Nope; SELECT Body FROM Messages"));
				ResultSet kept = s.executeQuery("SELECT Body FROM Messages WHERE [To] = '+1999'");
				assertTrue(kept.next());
				assertEquals("a; b\nSELECT c", kept.getString(1));
			});
			assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "alice", "wrong"));
		} finally {
			server.stop();
		}
	}

	@Test
	void dataPathFollowsPagesUntilTheLimitAndReadsViews() throws Exception {
		TwilioConnection twilio = new TwilioConnection(connection, 10);
		for (String name : new String[] { "a", "b", "a", "b", "b" }) {
			assertEquals(1, twilio.execute(SqlStatement.parse("INSERT INTO Queues (FriendlyName) VALUES ('" + name + "')"), new Vector<String[]>()));
		}
		Vector<String[]> rows = new Vector<String[]>();
		assertEquals(2, twilio.execute(SqlStatement.parse("SELECT Sid, FriendlyName FROM Queues WHERE FriendlyName = 'b' LIMIT 2"), rows));
		assertArrayEquals(new String[] { "Sid", "FriendlyName" }, rows.get(0));
		assertEquals("b", rows.get(2)[1]);
		assertEquals(1, twilio.execute(SqlStatement.parse("UPDATE Queues SET FriendlyName = 'c' WHERE Sid = '" + rows.get(1)[0] + "'"), new Vector<String[]>()));
		rows.clear();
		twilio.execute(SqlStatement.parse("SELECT * FROM Queues"), rows);
		assertTrue(Arrays.asList(rows.get(0)).contains("friendly_name"));
		assertFalse(Arrays.asList(rows.get(0)).contains("friendlyname"));
		rows.clear();
		assertEquals(0, twilio.execute(SqlStatement.parse("SELECT * FROM Alerts"), rows));
	}

	@Test
	void startFailsWithoutAWorkingConnectionOrProtocol() throws Exception {
		String bad = connection.replace("token", "wrong");
		for (String[] args : new String[][] { { "-u", "a", "-p", "b", "-d", "twilio", "-c", bad, "-P", "" + freePort() }, { "-u", "a", "-p", "b", "-P", "" + freePort() }, { "-t", "PG", "-d", "twilio", "-c", connection } }) {
			Exception e = assertThrows(ConfigException.class, () -> start(args));
			assertEquals("The remoting daemon cannot be started.", e.getMessage());
		}
	}
}
