package PelviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import org.junit.jupiter.api.Test;

class DaemonConfigTest {
	@Test
	void iniReadsSectionsRepeatedKeysAndEscapes() throws Exception {
		String text = "top = 1\r\n[Users]\n; comment\n# other\nalice = a=b\nALICE = second\nbob = \"tab\\there\\x0041\"\n\n[empty]\n";
		Ini ini = Ini.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals("1", ini.getString(null, "top"));
		assertEquals(List.of("alice", "bob"), ini.getValues("users"));
		assertEquals(List.of("a=b", "second"), ini.getValues("USERS", "Alice"));
		assertEquals("tab\thereA", ini.getString("users", "bob"));
		assertTrue(ini.hasSection("Empty"));
		assertNull(ini.getValues("missing"));
		assertThrows(ConfigException.class, () -> Ini.loadFile("/nonexistent/daemon.ini"));
	}

	@Test
	void commandLineTakesShortAndLongOptionsAndRefusesUnknownOnes() throws Exception {
		CommandLine cmd = RemotingDaemon.parseArgs(new String[] { "-P", "3307", "--test", "--user=alice", "--session-timeout", "5" });
		assertEquals("3307", cmd.getOptionValue("port"));
		assertEquals("alice", cmd.getOptionValue("u"));
		assertEquals("5", cmd.getOptionValue("session-timeout"));
		assertTrue(cmd.hasOption("test"));
		assertFalse(cmd.hasOption("d"));
		assertEquals("db", RemotingDaemon.parseArgs(new String[] { "--test", "db" }).getOptionValue("test"));
		assertThrows(ConfigException.class, () -> RemotingDaemon.parseArgs(new String[] { "-x" }));
		assertThrows(ConfigException.class, () -> RemotingDaemon.parseArgs(new String[] { "-P" }));
	}

	@Test
	void messagesReplacePlaceholdersLiterally() {
		assertEquals("can't write to 'a.log': {1}", Messages.format("can't write to '{0}': {1}", new Object[] { "a.log" }));
		assertEquals("{1}b", Messages.format("{0}{1}", new Object[] { "{1}", "b" }));
	}

	@Test
	void connectionStringsAreDecodedEncodedAndMasked() {
		String cs = "AccountSid=AC1; AuthToken='se;cret'; URL=http://x/";
		assertEquals("se;cret", ValueDecoder.decode(cs).get("AuthToken"));
		assertEquals("AccountSid=AC1;AuthToken=\"se;cret\";URL=http://x/;", ConnectionStringCodec.encode(cs));
		assertEquals("AccountSid=AC1;AuthToken=********;URL=http://x/;Password=********;", StringUtil.maskConnectionString(cs + ";Password=p"));
	}

	@Test
	void logPathsGetTheRotationStampAndUnwritableLogsFail() {
		LocalDate today = LocalDate.now();
		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
		assertNull(LogPaths.resolve(null, 1));
		assertEquals(new File("d.log").getAbsolutePath(), LogPaths.resolve("d.log", 0));
		assertEquals(new File("d-" + today.format(day) + ".log").getAbsolutePath(), LogPaths.resolve("d.log", 1));
		assertEquals(new File("d-" + today.with(DayOfWeek.MONDAY).format(day) + ".log").getAbsolutePath(), LogPaths.resolve("d.log", 2));
		assertEquals(new File("d-" + today.format(DateTimeFormatter.ofPattern("yyyyMM"))).getAbsolutePath(), LogPaths.resolve("d", 3));
		assertThrows(ConfigException.class, () -> StringUtil.writeLog("x", System.getProperty("java.io.tmpdir")));
	}
}
