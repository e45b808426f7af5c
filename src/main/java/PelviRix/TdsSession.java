/*
 * Serves one client over TDS. serve negotiates optional TLS when the first message has type 0x12,
 * then reads the login and checks the user and database. After answering the login it loops over
 * request messages. readMessage reassembles messages from packets with 8-byte headers, and
 * writePackets splits replies into packets numbered by packetId. writeRows, writeDone,
 * writeEnvironment and error build reply tokens. startTls swaps the inherited in and out streams
 * for TLS ones.
 */
package PelviRix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

public class TdsSession extends SessionBase {
	private static final byte[] collation = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
	private int messageType;
	/**
	 * Incremented before each packet and sent as one byte, so it wraps after 255.
	 */
	private int packetId;

	@Override
	protected void serve() throws Exception {
		byte[] message = readMessage();
		InputStream plainIn = this.in;
		OutputStream plainOut = this.out;
		int encryption = 2;
		if (this.messageType == 0x12) {
			// Walks 5-byte entries up to a 0xFF byte. Only with an SSL context does an entry
			// starting with 1 supply, in bytes i+1..i+2, the offset of the requested encryption
			// byte. 0 and 2 are kept; any other value becomes 1.
			for (int i = 0; message[i] != (byte) 0xFF; i += 5) {
				if (message[i] == 1 && this.server.getSslContext() != null) {
					int requested = message[(int) readBig(message, i + 1)];
					encryption = requested == 0 || requested == 2 ? requested : 1;
				}
			}
			writeMessage(new byte[] { 0, 0, 0x1A, 0, 6, 1, 0, 0x20, 0, 1, 2, 0, 0x21, 0, 1, 3, 0, 0x22, 0, 0, 4, 0, 0x22, 0, 1, (byte) 0xFF, 0x0F, 0, 0x07, (byte) 0xD0, 0, 0, (byte) encryption, 0, 0 });
			if (encryption != 2) {
				startTls();
			}
			message = readMessage();
		}
		// With 0, only the login message travels over TLS, and later traffic returns to the plain
		// streams captured above.
		if (encryption == 0) {
			this.in = plainIn;
			this.out = plainOut;
		}
		if (this.refused) {
			writeMessage(error(new ConfigException(1040, "Too many connections"), 0));
			return;
		}
		String userName = readLoginText(message, 40, false);
		String password = readLoginText(message, 44, true);
		String db = readLoginText(message, 68, false);
		String expected = this.server.getPassword(userName);
		// The match flag is true only when a password is stored for the user and equals the one
		// sent. The next flag tells whether any password was sent.
		ConfigException refusal = login(userName, expected != null && expected.equals(password), password.length() > 0, db);
		// With no database named at login, the user's first listed database is used.
		if (refusal == null && StringUtil.isEmpty(db) && this.server.getDatabases(userName).size() > 0) {
			refusal = useDatabase(this.server.getDatabases(userName).get(0));
		}
		if (refusal != null) {
			this.server.endSession(this);
			writeMessage(error(refusal, 0));
			return;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] name = this.server.getName().getBytes(StandardCharsets.UTF_16LE);
		reply.write(0xAD);
		// The 10 fixed bytes plus the UTF-16LE name. The name's count byte is in characters, half
		// its byte length.
		writeInt(reply, 10 + name.length, 2);
		reply.write(1);
		reply.write(new byte[] { 0x71, 0, 0, 1 });
		reply.write(name.length / 2);
		reply.write(name);
		reply.write(new byte[] { 8, 0, 7, (byte) 0xD0 });
		writeEnvironment(reply, 1, this.database == null ? "" : this.database);
		writeEnvironment(reply, 4, "4096");
		reply.write(new byte[] { (byte) 0xE3, 8, 0, 7, 5 });
		reply.write(collation);
		reply.write(0);
		writeDone(reply, 0, 0, 0);
		writeMessage(reply.toByteArray());
		// The client timeout is in seconds. The loop below has no exit of its own and ends when a
		// read or write throws.
		this.socket.setSoTimeout(this.server.getClientTimeout() * 1000);
		while (true) {
			message = readMessage();
			reply.reset();
			if (this.messageType == 0x01) {
				// If the first four bytes give a value below the message length, that many bytes
				// are skipped before the UTF-16LE batch text.
				int start = message.length > 4 && readInt(message, 0, 4) < message.length ? (int) readInt(message, 0, 4) : 0;
				Vector<String> statements = split(new String(message, start, message.length - start, StandardCharsets.UTF_16LE));
				for (int i = 0; i < statements.size(); i++) {
					int more = i + 1 < statements.size() ? 1 : 0;
					Vector<String[]> rows = new Vector<String[]>();
					try {
						int count = statements.get(i).toUpperCase().startsWith("IF ") ? 0 : execute(statements.get(i), rows);
						if (rows.size() > 0) {
							writeRows(reply, rows);
						}
						String verb = statements.get(i).split("\\s+")[0].toUpperCase();
						// The status adds 1 when more statements follow. The command value is 0xC1
						// for everything except INSERT, DELETE and UPDATE.
						writeDone(reply, 0x10 | more, verb.equals("INSERT") ? 0xC3 : verb.equals("DELETE") ? 0xC4 : verb.equals("UPDATE") ? 0xC5 : 0xC1, count);
					} catch (ConfigException e) {
						reply.write(error(e, 0));
						// A failure ends the batch: later statements are not run, and tokens
						// already written stay in the reply.
						break;
					}
				}
				writeMessage(reply.toByteArray());
			} else if (this.messageType == 0x06) {
				writeDone(reply, 0x20, 0, 0);
				writeMessage(reply.toByteArray());
			} else {
				writeMessage(error(new ConfigException(0, "The TDS message type " + this.messageType + " is not supported."), 0));
			}
		}
	}

	private static Vector<String> split(String batch) {
		Vector<String> statements = new Vector<String>();
		// Splits at line breaks and semicolons only where an even number of quotes follows, which
		// keeps splits outside literals. A piece starting with a listed keyword opens a statement,
		// and any other piece is appended to the previous one. So "SELECT a\nFROM t; SELECT 'x;y'"
		// gives "SELECT a FROM t" and "SELECT 'x;y'".
		String[] lines = batch.split("(\\r?\\n|;)(?=(?:[^']*'[^']*')*[^']*$)");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (statements.size() == 0 || line.toUpperCase().matches("^(SELECT|SET|INSERT|UPDATE|DELETE|SHOW|IF|USE)\\b.*")) {
				statements.add(line);
			} else {
				statements.set(statements.size() - 1, statements.lastElement() + " " + line);
			}
		}
		return statements;
	}

	private String readLoginText(byte[] login, int offset, boolean password) {
		// A 2-byte offset and a 2-byte character count sit at the given position, and the text
		// spans count*2 bytes.
		int start = (int) readInt(login, offset, 2);
		byte[] text = new byte[(int) readInt(login, offset + 2, 2) * 2];
		for (int i = 0; i < text.length; i++) {
			int b = (login[start + i] & 0xFF) ^ (password ? 0xA5 : 0);
			// Password bytes are XORed with 0xA5 and their nibbles swapped, so 0xB3 becomes 0x16
			// and then 0x61.
			text[i] = (byte) (password ? (b << 4) | (b >> 4) : b);
		}
		return new String(text, StandardCharsets.UTF_16LE);
	}

	private void writeRows(ByteArrayOutputStream reply, Vector<String[]> rows) {
		reply.write(0x81);
		// The first row supplies the column names and count; the following rows hold data.
		writeInt(reply, rows.get(0).length, 2);
		for (String column : rows.get(0)) {
			writeInt(reply, 0, 2);
			writeInt(reply, 9, 2);
			reply.write(0xE7);
			writeInt(reply, 8000, 2);
			reply.writeBytes(collation);
			reply.write(column.length());
			reply.writeBytes(column.getBytes(StandardCharsets.UTF_16LE));
		}
		for (int i = 1; i < rows.size(); i++) {
			reply.write(0xD1);
			for (String value : rows.get(i)) {
				byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_16LE);
				// Each value has a 2-byte byte length; null is sent as 0xFFFF with no bytes.
				writeInt(reply, bytes == null ? 0xFFFF : bytes.length, 2);
				reply.writeBytes(bytes == null ? new byte[0] : bytes);
			}
		}
	}

	private static void writeDone(ByteArrayOutputStream reply, int status, int command, int count) {
		reply.write(0xFD);
		writeInt(reply, status, 2);
		writeInt(reply, command, 2);
		writeInt(reply, count, 4);
	}

	private static void writeEnvironment(ByteArrayOutputStream reply, int type, String value) {
		reply.write(0xE3);
		// Counts the type byte, the length byte, the value and a trailing zero, so "4096" gives 3
		// + 8 = 11.
		writeInt(reply, 3 + value.length() * 2, 2);
		reply.write(type);
		reply.write(value.length());
		reply.writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
		reply.write(0);
	}

	private byte[] error(ConfigException e, int more) {
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		String text = e.getMessage() == null ? e.toString() : e.getMessage();
		byte[] name = this.server.getName().getBytes(StandardCharsets.UTF_16LE);
		token.write(0xAA);
		writeInt(token, 4 + 1 + 1 + 2 + text.length() * 2 + 1 + name.length + 1 + 2, 2);
		writeInt(token, e.getCode(), 4);
		token.write(1);
		// The byte is 14 for code 1045 and 16 otherwise. A done token with status 0x02 follows the
		// error.
		token.write(e.getCode() == 1045 ? 14 : 16);
		writeInt(token, text.length(), 2);
		token.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
		token.write(name.length / 2);
		token.writeBytes(name);
		token.write(0);
		writeInt(token, 1, 2);
		writeDone(token, 0x02 | more, 0xC1, 0);
		return token.toByteArray();
	}

	private byte[] readMessage() throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int status = 0;
		// Reads packets until bit 0 of the status is set. Header bytes 2..3 hold the big-endian
		// packet length including the header, and messageType keeps the last packet's type.
		while ((status & 1) == 0) {
			byte[] header = readFully(8);
			this.messageType = header[0];
			status = header[1];
			message.writeBytes(readFully((int) readBig(header, 2) - 8));
		}
		return message.toByteArray();
	}

	private void writeMessage(byte[] payload) throws IOException {
		writePackets(this.out, payload, 0x04);
	}

	private void writePackets(OutputStream target, byte[] payload, int type) throws IOException {
		int offset = 0;
		do {
			// 4088 payload bytes plus the header make at most 4096 bytes per packet. The do loop
			// sends one packet even for an empty payload.
			int size = Math.min(4088, payload.length - offset);
			boolean last = offset + size == payload.length;
			target.write(new byte[] { (byte) type, (byte) (last ? 1 : 0), (byte) ((size + 8) >> 8), (byte) (size + 8), 0, 0, (byte) ++this.packetId, 0 });
			target.write(payload, offset, size);
			offset += size;
		} while (offset < payload.length);
		target.flush();
	}

	private static long readBig(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private void startTls() throws IOException {
		// TLS runs over a Socket subclass whose streams wrap the plain ones. While handshaking,
		// incoming packet headers are stripped and outgoing bytes are framed as 0x12 packets;
		// afterwards bytes pass straight through.
		Socket plain = this.socket;
		InputStream plainIn = this.in;
		OutputStream plainOut = this.out;
		// An array, so the anonymous streams see the flag change after the handshake.
		boolean[] handshaking = { true };
		Socket prelogin = new Socket() {
			private int remaining;

			@Override
			public InputStream getInputStream() {
				return new InputStream() {
					@Override
					public int read() throws IOException {
						byte[] one = new byte[1];
						return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// remaining counts payload bytes left in the current packet, so handshake
						// reads never cross a packet boundary.
						if (handshaking[0] && remaining == 0) {
							byte[] header = readFully(8);
							remaining = (int) readBig(header, 2) - 8;
						}
						int n = plainIn.read(b, off, handshaking[0] ? Math.min(len, remaining) : len);
						remaining -= handshaking[0] && n > 0 ? n : 0;
						return n;
					}
				};
			}

			@Override
			public OutputStream getOutputStream() {
				return new OutputStream() {
					private ByteArrayOutputStream pending = new ByteArrayOutputStream();

					@Override
					public void write(int b) {
						this.pending.write(b);
					}

					@Override
					public void flush() throws IOException {
						if (this.pending.size() > 0) {
							if (handshaking[0]) {
								writePackets(plainOut, this.pending.toByteArray(), 0x12);
							} else {
								plainOut.write(this.pending.toByteArray());
								plainOut.flush();
							}
							this.pending.reset();
						}
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Each array write is flushed at once, while a single-byte write stays
						// buffered until the next flush.
						this.pending.write(b, off, len);
						flush();
					}
				};
			}

			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public InetAddress getInetAddress() {
				return plain.getInetAddress();
			}

			@Override
			public synchronized void setSoTimeout(int timeout) throws java.net.SocketException {
				plain.setSoTimeout(timeout);
			}

			@Override
			public synchronized void close() throws IOException {
				plain.close();
			}
		};
		SSLSocket tls = (SSLSocket) this.server.getSslContext().getSocketFactory().createSocket(prelogin, plain.getInetAddress().getHostAddress(), plain.getPort(), false);
		tls.setUseClientMode(false);
		tls.setEnabledProtocols(new String[] { "TLSv1.2" });
		tls.startHandshake();
		handshaking[0] = false;
		this.in = tls.getInputStream();
		this.out = tls.getOutputStream();
	}
}
