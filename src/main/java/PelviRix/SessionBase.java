/*
 * Serves one client connection over the MySQL client/server protocol. run sets up the streams and
 * calls serve. serve sends the handshake greeting, optionally upgrades to TLS, and checks the
 * mysql_native_password reply against the server's users. It then loops over client commands until
 * the client quits, an error occurs or a read times out. execute answers SET, SHOW and @@variable
 * selects itself and passes other statements to a connection built from the selected database's
 * connection string. readPacket and writePacket share the sequence field, so each reply carries
 * the number after the client's last packet.
 */
package PelviRix;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

public class SessionBase implements Runnable {
	private static final String nativePassword = "mysql_native_password";
	protected RemotingServer server;
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	/**
	 * Set when the server was already at its connection limit; serve then only sends error 1040.
	 */
	protected boolean refused;
	/**
	 * Set by login once the password matches, and read by the server's per-user count.
	 */
	protected String user;
	protected String database;
	private int sequence;

	/**
	 * Must be called before the session's thread runs, because run uses the server and socket
	 * given here.
	 */
	void open(RemotingServer server, Socket socket, boolean refused) {
		this.server = server;
		this.socket = socket;
		this.refused = refused;
	}

	public void run() {
		try {
			// The session timeout, in seconds, bounds each read during the handshake, and serve
			// later switches to the client timeout; a value of 0 means reads never time out.
			this.socket.setSoTimeout(this.server.getSessionTimeout() * 1000);
			this.in = this.socket.getInputStream();
			this.out = this.socket.getOutputStream();
			serve();
		} catch (Exception e) {
			// Any failure, including a client disconnect or a read timeout, ends the session and
			// is logged only at verbosity 2 or higher.
			this.server.logInfo(Messages.format("The session of {0} from {1} ended: {2}", new Object[] { this.user, this.socket.getInetAddress().getHostAddress(), StringUtil.describe(e) }));
		} finally {
			close();
		}
	}

	/**
	 * Can run more than once, from stop and from run's finally block; a failing socket close is
	 * ignored so the server list is still updated.
	 */
	void close() {
		try {
			this.socket.close();
		} catch (IOException e) {
		}
		this.server.endSession(this);
	}

	protected void switchToTls() throws IOException {
		// Wraps the already connected socket with autoClose true, so closing the TLS socket also
		// closes the one beneath it.
		SSLSocket tls = (SSLSocket) this.server.getSslContext().getSocketFactory().createSocket(this.socket, this.socket.getInetAddress().getHostAddress(), this.socket.getPort(), true);
		tls.setUseClientMode(false);
		tls.startHandshake();
		// Replacing the socket and both streams routes every later packet, and the final close,
		// through TLS.
		this.socket = tls;
		this.in = tls.getInputStream();
		this.out = tls.getOutputStream();
	}

	/**
	 * Returns the error to send instead of throwing, with null meaning success; passwordGiven only
	 * picks YES or NO in the 1045 message.
	 */
	protected ConfigException login(String user, boolean passwordMatches, boolean passwordGiven, String database) {
		if (!passwordMatches) {
			return new ConfigException(1045, "Access denied for user '" + user + "'@'" + this.socket.getInetAddress().getHostAddress() + "' (using password: " + (passwordGiven ? "YES" : "NO") + ")");
		}
		// The user is recorded before the limit check so that this session counts toward its own
		// user's total.
		this.user = user;
		if (this.server.atUserLimit(user)) {
			return new ConfigException(1203, "User " + user + " already has more than 'max_user_connections' active connections");
		}
		// A database named in the handshake is checked by the same rules as a later COM_INIT_DB;
		// naming none leaves database unset.
		return StringUtil.isEmpty(database) ? null : useDatabase(database);
	}

	protected ConfigException useDatabase(String name) {
		// A database with no connection string is unknown (1049) even if grants exist for it; a
		// known but ungranted one gives 1044.
		if (this.server.getConnectionString(name) == null) {
			return new ConfigException(1049, "Unknown database '" + name + "'");
		}
		Vector<String> granted = this.server.getDatabases(this.user);
		for (int i = 0; i < granted.size(); i++) {
			if (granted.get(i).equalsIgnoreCase(name)) {
				// Stores the name as registered, not as typed, so result headers use its original
				// case.
				this.database = granted.get(i);
				return null;
			}
		}
		return new ConfigException(1044, "Access denied for user '" + this.user + "'@'%' to database '" + name + "'");
	}

	protected int execute(String sql, Vector<String[]> rows) throws ConfigException {
		String text = sql.trim();
		while (text.startsWith("/*") && text.indexOf("*/") > 0) {
			text = text.substring(text.indexOf("*/") + 2).trim();
		}
		while (text.endsWith(";")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		// Upper-cased only to match keywords; text keeps its case for parsing.
		String[] words = text.toUpperCase().split("\\s+");
		// Any SET is accepted and ignored, returning 0 with no rows, which serve answers with a
		// plain OK.
		if (words[0].equals("SET")) {
			return 0;
		} else if (words.length == 2 && words[0].equals("SHOW") && words[1].equals("DATABASES")) {
			// The first row is always the header, and the returned count is the number of data
			// rows after it.
			rows.add(new String[] { "Database" });
			for (String name : this.server.getDatabases(this.user)) {
				rows.add(new String[] { name });
			}
			return rows.size() - 1;
		} else if (words.length == 2 && words[0].equals("SHOW") && words[1].equals("TABLES")) {
			requireDatabase();
			rows.add(new String[] { "Tables_in_" + this.database });
			// Every table in the API schema is listed whichever database is selected; index 2
			// holds the table name, the same index TableInfo.find matches.
			for (String[] table : ApiSchema.forTwilio().getRows()) {
				rows.add(new String[] { table[2] });
			}
			return rows.size() - 1;
		}
		SqlStatement statement = SqlStatement.parse(text);
		// A statement without a table is handled as a select in which each field must be an
		// @@variable.
		if (statement.getTableName() == null) {
			List<String> fields = ((SelectStatement) statement).getFields();
			String[] values = new String[fields.size()];
			for (int i = 0; i < values.length; i++) {
				if (!fields.get(i).startsWith("@@")) {
					throw ErrorFactory.createError(1064, "Only @@variables can be selected without a table: {0}", text);
				}
				// Drops the @@ and an optional session., global. or local. prefix in any case;
				// e.g. '@@SESSION.verbosity' looks up 'verbosity'.
				values[i] = StringUtil.asString(this.server.getVariable(fields.get(i).substring(2).replaceFirst("(?i)^(session|global|local)\\.", "")));
			}
			rows.add(((SelectStatement) statement).getLabels().toArray(new String[0]));
			rows.add(values);
			return 1;
		}
		requireDatabase();
		// A new connection is created for each statement, from the selected database's connection
		// string and the server's timeout variable.
		return new TwilioConnection(this.server.getConnectionString(this.database), this.server.getTimeout()).execute(statement, rows);
	}

	private void requireDatabase() throws ConfigException {
		if (this.database == null) {
			throw new ConfigException(1046, "No database selected");
		}
	}

	protected void serve() throws Exception {
		// An over-limit connection gets error 1040 straight away, before any greeting.
		if (this.refused) {
			writeError(new ConfigException(1040, "Too many connections"));
			return;
		}
		byte[] scramble = new byte[20];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < scramble.length; i++) {
			// Each scramble byte falls between 33 and 126, so none is zero.
			scramble[i] = (byte) (33 + random.nextInt(94));
		}
		boolean ssl = this.server.getSslContext() != null;
		// Bit 0x0800 is offered only when an SSL context exists, and the client's reply is checked
		// for the same bit to decide on a TLS upgrade; 0x0008 and 0x80000 likewise gate reading
		// the database and plugin names below.
		int capabilities = 0x0001 | 0x0004 | 0x0008 | 0x0200 | 0x2000 | 0x8000 | 0x80000 | (ssl ? 0x0800 : 0);
		ByteArrayOutputStream greeting = new ByteArrayOutputStream();
		// Protocol version 10 greeting: version string, thread id as the connection id, first 8
		// scramble bytes, filler, lower capability bits, charset 33, status 2, upper capability
		// bits, auth length 21 (20 bytes plus terminator), 10 reserved bytes, the other 12
		// scramble bytes and the plugin name.
		greeting.write(10);
		writeNul(greeting, "5.7.0-" + this.server.getName());
		writeInt(greeting, Thread.currentThread().getId(), 4);
		greeting.write(scramble, 0, 8);
		greeting.write(0);
		writeInt(greeting, capabilities, 2);
		greeting.write(33);
		writeInt(greeting, 2, 2);
		writeInt(greeting, capabilities >>> 16, 2);
		greeting.write(21);
		greeting.write(new byte[10]);
		greeting.write(scramble, 8, 12);
		greeting.write(0);
		writeNul(greeting, nativePassword);
		writePacket(greeting.toByteArray());
		byte[] packet = readPacket();
		int clientCapabilities = (int) readInt(packet, 0, 4);
		// A reply of exactly 32 bytes with the SSL bit set carries no user name, so it is taken as
		// an upgrade request, after which the client resends its full reply over TLS; the
		// capabilities read from the first reply are kept.
		if (ssl && packet.length == 32 && (clientCapabilities & 0x0800) != 0) {
			switchToTls();
			packet = readPacket();
		}
		// The user name starts after the fixed 32-byte header; position is a one-element array so
		// that readNul can advance it.
		int[] position = { 32 };
		String userName = readNul(packet, position);
		// The auth response length is read as one unsigned byte, giving 0 to 255.
		int authLength = packet[position[0]++] & 0xFF;
		byte[] auth = Arrays.copyOfRange(packet, position[0], position[0] + authLength);
		position[0] += authLength;
		String db = (clientCapabilities & 0x0008) != 0 && position[0] < packet.length ? readNul(packet, position) : null;
		String plugin = (clientCapabilities & 0x80000) != 0 && position[0] < packet.length ? readNul(packet, position) : null;
		// A client proposing another plugin gets an auth switch request carrying the full 20-byte
		// scramble, and its next packet is taken as the whole auth response.
		if (plugin != null && !plugin.equals(nativePassword)) {
			ByteArrayOutputStream change = new ByteArrayOutputStream();
			change.write(0xFE);
			writeNul(change, nativePassword);
			change.write(scramble);
			change.write(0);
			writePacket(change.toByteArray());
			auth = readPacket();
		}
		String password = this.server.getPassword(userName);
		// A user with no password entry always fails; any non-empty auth data counts as 'using
		// password: YES' in the error.
		ConfigException refusal = login(userName, password != null && Arrays.equals(auth, scramble(password, scramble)), auth.length > 0, db);
		if (refusal != null) {
			// The session leaves the server list before the error is sent, so a refused login
			// stops counting toward the limits at once.
			this.server.endSession(this);
			writeError(refusal);
			return;
		}
		writeOk(0);
		// After login, each read waits up to the client timeout instead of the session timeout.
		this.socket.setSoTimeout(this.server.getClientTimeout() * 1000);
		while (true) {
			byte[] command = readPacket();
			String argument = new String(command, 1, command.length - 1, StandardCharsets.UTF_8);
			// Command 1 ends the loop, and run's finally block closes the socket; 2 selects a
			// database, 14 answers OK, 3 runs a query, and anything else gets 1047.
			if (command[0] == 1) {
				return;
			} else if (command[0] == 2) {
				ConfigException error = useDatabase(argument);
				if (error == null) {
					writeOk(0);
				} else {
					writeError(error);
				}
			} else if (command[0] == 14) {
				writeOk(0);
			} else if (command[0] == 3) {
				Vector<String[]> rows = new Vector<String[]>();
				try {
					int count = execute(argument, rows);
					// Statements that fill no rows, such as SET or data changes, get an OK with
					// the returned count as affected rows.
					if (rows.size() == 0) {
						writeOk(count);
					} else {
						writeResultSet(rows);
					}
				} catch (ConfigException e) {
					writeError(e);
				}
			} else {
				writeError(new ConfigException(1047, "Unknown command"));
			}
		}
	}

	/**
	 * Computes the expected mysql_native_password response, SHA1(password) XOR SHA1(seed followed
	 * by SHA1(SHA1(password))); an empty password expects an empty response.
	 */
	private static byte[] scramble(String password, byte[] seed) throws Exception {
		if (password.length() == 0) {
			return new byte[0];
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] stage2 = sha1.digest(stage1);
		// digest resets the MessageDigest, so this update starts a fresh hash of the seed followed
		// by stage2.
		sha1.update(seed);
		byte[] token = sha1.digest(stage2);
		for (int i = 0; i < token.length; i++) {
			token[i] ^= stage1[i];
		}
		return token;
	}

	private void writeResultSet(Vector<String[]> rows) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// Layout: column count, one definition per header name, EOF, one packet per data row, then
		// a second EOF.
		writeLength(packet, rows.get(0).length);
		writePacket(packet.toByteArray());
		for (String name : rows.get(0)) {
			packet.reset();
			writeText(packet, "def");
			writeText(packet, this.database == null ? "" : this.database);
			writeText(packet, "");
			writeText(packet, "");
			writeText(packet, name);
			writeText(packet, name);
			// 12 bytes of fixed fields follow: charset 33, column length 65535, type 0xFD for
			// every column, then five zero bytes for flags, decimals and filler.
			packet.write(0x0C);
			writeInt(packet, 33, 2);
			writeInt(packet, 65535, 4);
			packet.write(0xFD);
			writeInt(packet, 0, 5);
			writePacket(packet.toByteArray());
		}
		// EOF packet with zero warnings and status 2, the same status the OK packet sends.
		writePacket(new byte[] { (byte) 0xFE, 0, 0, 2, 0 });
		for (int i = 1; i < rows.size(); i++) {
			packet.reset();
			for (String value : rows.get(i)) {
				if (value == null) {
					// 0xFB marks a SQL NULL in a text row; any other value is length-prefixed.
					packet.write(0xFB);
				} else {
					writeText(packet, value);
				}
			}
			writePacket(packet.toByteArray());
		}
		writePacket(new byte[] { (byte) 0xFE, 0, 0, 2, 0 });
	}

	private void writeOk(int affectedRows) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(0);
		// Affected rows as a length-encoded integer, then last insert id 0, status 2 and zero
		// warnings.
		writeLength(packet, affectedRows);
		packet.write(0);
		writeInt(packet, 2, 2);
		writeInt(packet, 0, 2);
		writePacket(packet.toByteArray());
	}

	private void writeError(ConfigException error) throws IOException {
		// Codes outside 1 to 65535 don't fit the two-byte field and are sent as 1105.
		int code = error.getCode() <= 0 || error.getCode() > 65535 ? 1105 : error.getCode();
		String state = "HY000";
		if (code == 1045) {
			state = "28000";
		} else if (code == 1040) {
			state = "08004";
		} else if (code == 1046) {
			state = "3D000";
		} else if (code == 1044 || code == 1049 || code == 1064 || code == 1146 || code == 1203) {
			state = "42000";
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(0xFF);
		writeInt(packet, code, 2);
		// The '#' marker and the five-character SQLSTATE come before the message text, e.g.
		// '#42000Unknown database 'x''.
		packet.write(("#" + state + error.getMessage()).getBytes(StandardCharsets.UTF_8));
		writePacket(packet.toByteArray());
	}

	private byte[] readPacket() throws IOException {
		byte[] header = readFully(4);
		// The next reply must carry the client's number plus one, wrapping at 256; e.g. a client
		// packet with sequence 255 is answered with 0.
		this.sequence = (header[3] + 1) & 0xFF;
		// The first three header bytes are the payload length, little-endian.
		return readFully((int) readInt(header, 0, 3));
	}

	protected byte[] readFully(int length) throws IOException {
		byte[] data = new byte[length];
		int done = 0;
		while (done < length) {
			// read may return fewer bytes than asked for, so the loop runs until all length bytes
			// are in; -1 means the peer closed.
			int n = this.in.read(data, done, length - done);
			if (n < 0) {
				throw new EOFException("The client closed the connection.");
			}
			done += n;
		}
		return data;
	}

	private void writePacket(byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		writeInt(packet, payload.length, 3);
		// ByteArrayOutputStream.write keeps only the low 8 bits, so the counter effectively wraps
		// at 256.
		packet.write(this.sequence++);
		packet.write(payload);
		this.out.write(packet.toByteArray());
		this.out.flush();
	}

	protected static void writeInt(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// Little-endian, lowest byte first; e.g. 0x1234 with 2 bytes writes 0x34 then 0x12,
			// and bytes beyond the count are dropped.
			out.write((int) (value >>> (8 * i)));
		}
	}

	protected static long readInt(byte[] data, int offset, int bytes) {
		long value = 0;
		// Walks from the last byte back so the first byte ends up lowest, the inverse of writeInt;
		// e.g. bytes 0x34 0x12 read as 0x1234.
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private static void writeNul(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		out.write(0);
	}

	/**
	 * position is both input and output; it ends one past the terminator, or at length plus one if
	 * no zero byte was found.
	 */
	private static String readNul(byte[] data, int[] position) {
		int end = position[0];
		while (end < data.length && data[end] != 0) {
			end++;
		}
		String text = new String(data, position[0], end - position[0], StandardCharsets.UTF_8);
		position[0] = end + 1;
		return text;
	}

	private static void writeLength(ByteArrayOutputStream out, long value) {
		// Length-encoded integer: below 251 one byte; below 65536 the 0xFC prefix and 2 bytes,
		// e.g. 300 becomes FC 2C 01; otherwise 0xFD and 3 bytes.
		if (value < 251) {
			out.write((int) value);
		} else if (value < 65536) {
			out.write(0xFC);
			writeInt(out, value, 2);
		} else {
			out.write(0xFD);
			writeInt(out, value, 3);
		}
	}

	private static void writeText(ByteArrayOutputStream out, String text) {
		// The prefix counts UTF-8 bytes, not characters, so 'é' is sent with length 2.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeLength(out, bytes.length);
		out.writeBytes(bytes);
	}
}
