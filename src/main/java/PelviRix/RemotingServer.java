/*
 * Holds the configuration of one listening database-protocol endpoint and runs it. Setters fill
 * users, databases, grants, variables and TLS keys, and commit turns the variables into logging
 * settings. start opens the listener and hands each accepted socket to a session thread, which
 * calls back into getPassword, getDatabases, getConnectionString and atUserLimit while it runs.
 * The sessions vector is shared by the acceptor thread, every session thread and stop, and stop
 * ends both the accept loop and every listed session.
 */
package PelviRix;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemotingServer {
	public static String verbosityVariable = "verbosity";
	public static String logFileVariable = "logfile";
	public static String logFormatVariable = "logformat";
	public static String connectionStringVariable = "Timeout";

	private DaemonSettings settings = new DaemonSettings();
	private String protocol = RemotingDaemon.protocolMysql;
	/**
	 * Keys are always stored lower-cased by setVariable, so lookups through getVariable ignore
	 * case.
	 */
	private Hashtable<String, Object> variables = new Hashtable<String, Object>();
	/**
	 * User names map to passwords, but a name can only log in once allowUser has also listed it
	 * (see getPassword).
	 */
	private Hashtable<String, String> users = new Hashtable<String, String>();
	private Vector<String> allowedUsers = new Vector<String>();
	/**
	 * Each entry is {name, connection string} in registration order; duplicates are kept, and the
	 * first match wins in getConnectionString.
	 */
	private Vector<String[]> databases = new Vector<String[]>();
	/**
	 * Lower-cased database name mapped to the lower-cased user names granted on it.
	 */
	private Hashtable<String, Vector<String>> grants = new Hashtable<String, Vector<String>>();
	/**
	 * Sessions counted toward the connection and per-user limits; refused sessions are never
	 * added.
	 */
	private Vector<SessionBase> sessions = new Vector<SessionBase>();
	private int verbosity = 1;
	private String logPath;
	private int maxPerUser;
	private int clientTimeout;
	private SSLContext sslContext;
	private ServerSocket listener;

	public void setServiceName(String name) {
		this.settings.name = name;
	}

	public String getName() {
		return this.settings.name;
	}

	public void setProtocol(String protocol) {
		// Trimming and upper-casing here is what lets applyProtocol and start compare against the
		// protocol constants however the value was written.
		this.protocol = protocol == null ? null : protocol.trim().toUpperCase();
	}

	/**
	 * Only the default port changes here; start picks the session class from the same protocol
	 * value.
	 */
	public void applyProtocol() throws ConfigException {
		if (RemotingDaemon.protocolMysql.equals(this.protocol)) {
			this.settings.defaultPort = 3306;
		} else if (RemotingDaemon.protocolTds.equals(this.protocol)) {
			this.settings.defaultPort = 1433;
		} else {
			throw new ConfigException(StringUtil.nameOf(this), "Unknown protocol: " + this.protocol + ". The options are MYSQL or TDS.");
		}
	}

	public void setVariable(String name, Object value) {
		// A null value deletes the variable instead of storing null, which Hashtable would reject.
		if (value == null) {
			this.variables.remove(name.toLowerCase());
		} else {
			this.variables.put(name.toLowerCase(), value);
		}
	}

	public Object getVariable(String name) {
		return this.variables.get(name.toLowerCase());
	}

	/**
	 * Must run after the variables are set, because verbosity and logPath are only read from them
	 * here; 1 and 0 are the fallbacks passed to parseInt.
	 */
	public void commit() {
		this.verbosity = StringUtil.parseInt(StringUtil.asString(getVariable(verbosityVariable)), 1);
		int scheme = StringUtil.parseInt(StringUtil.asString(getVariable(logFormatVariable)), 0);
		this.logPath = LogPaths.resolve(StringUtil.asString(getVariable(logFileVariable)), scheme);
	}

	public void logInfo(String message) {
		// Informational messages are written only at verbosity 2 or higher, to the same log path
		// as errors.
		if (this.verbosity >= 2) {
			logError(message);
		}
	}

	public void logError(String message) {
		try {
			StringUtil.writeLog(message, this.logPath);
		} catch (ConfigException e) {
			// When the log can't be written, the message still reaches standard error rather than
			// being lost.
			System.err.println(message);
		}
	}

	public void addUser(String user, String password) {
		// A null password is stored as empty, and an empty password makes the session expect an
		// empty auth reply.
		this.users.put(user.toLowerCase(), password == null ? "" : password);
	}

	public void allowUser(String user) {
		this.allowedUsers.add(user.toLowerCase());
	}

	public void addDatabase(String name, String connectionString) {
		this.databases.add(new String[] { name, connectionString });
	}

	public void grantAccess(String database, String user) {
		Vector<String> granted = this.grants.get(database.toLowerCase());
		if (granted == null) {
			granted = new Vector<String>();
			this.grants.put(database.toLowerCase(), granted);
		}
		granted.add(user.toLowerCase());
	}

	String getPassword(String user) {
		// Returns null both for unknown users and for users never passed to allowUser, so either
		// case fails the session's login check.
		return user != null && this.allowedUsers.contains(user.toLowerCase()) ? this.users.get(user.toLowerCase()) : null;
	}

	String getConnectionString(String database) {
		// Case-insensitive linear scan; for a name registered twice, the earlier connection string
		// is returned.
		for (int i = 0; i < this.databases.size(); i++) {
			if (this.databases.get(i)[0].equalsIgnoreCase(database)) {
				return this.databases.get(i)[1];
			}
		}
		return null;
	}

	Vector<String> getDatabases(String user) {
		Vector<String> names = new Vector<String>();
		// Keeps registration order and each name's original case, listing a database only if its
		// grant list holds the lower-cased user; a database with no grants is never listed.
		for (int i = 0; i < this.databases.size(); i++) {
			Vector<String> granted = this.grants.get(this.databases.get(i)[0].toLowerCase());
			if (granted != null && granted.contains(user.toLowerCase())) {
				names.add(this.databases.get(i)[0]);
			}
		}
		return names;
	}

	int getTimeout() {
		// Reads the variable whose name is held in connectionStringVariable, passing 60 as the
		// fallback to parseInt.
		return StringUtil.parseInt(StringUtil.asString(getVariable(connectionStringVariable)), 60);
	}

	public void enableSsl(int type, String path, String password, String subject) throws Exception {
		// The same passphrase protects the store and the key entry, which keys.init below needs in
		// order to recover the key.
		char[] secret = password == null ? new char[0] : password.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Type 2 loads a PKCS#12 file directly; any other type is parsed as PEM text.
		if (type == 2) {
			try (FileInputStream in = new FileInputStream(path)) {
				store.load(in, secret);
			}
		} else {
			String pem = new String(Files.readAllBytes(Paths.get(path)), "US-ASCII");
			Vector<Certificate> chain = new Vector<Certificate>();
			PrivateKey key = null;
			// Captures each block's label and base64 body; the MIME decoder accepts the line
			// breaks inside the body.
			Matcher block = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END").matcher(pem);
			while (block.find()) {
				byte[] der = Base64.getMimeDecoder().decode(block.group(2));
				if (block.group(1).equals("CERTIFICATE")) {
					chain.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
				} else if (block.group(1).equals("PRIVATE KEY")) {
					// The key algorithm comes from the first certificate's public key, so a key
					// block that comes before every certificate is decoded as RSA.
					String algorithm = chain.size() > 0 ? chain.get(0).getPublicKey().getAlgorithm() : "RSA";
					key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
				}
			}
			if (key == null || chain.size() == 0) {
				throw new ConfigException(path, "The PEM file must hold a certificate and a PKCS#8 private key (BEGIN PRIVATE KEY).");
			}
			// Loading with a null stream creates an empty store to receive the one key entry built
			// from the PEM blocks.
			store.load(null, secret);
			store.setKeyEntry("server", key, secret, chain.toArray(new Certificate[0]));
		}
		// Collections.list copies the aliases first, so entries can be deleted while looping.
		for (String alias : Collections.list(store.aliases())) {
			Certificate cert = store.getCertificate(alias);
			// A blank subject or * keeps every entry; otherwise the subject must appear as a
			// substring of the certificate's X.500 name, e.g. subject 'CN=db1' keeps
			// 'CN=db1,OU=Test'.
			boolean wanted = StringUtil.isBlank(subject) || subject.equals("*") || (cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().getName().contains(subject));
			// Certificate-only entries are dropped too, so every entry left has a private key to
			// serve with.
			if (!wanted || !store.isKeyEntry(alias)) {
				store.deleteEntry(alias);
			}
		}
		if (store.size() == 0) {
			throw new ConfigException(path, "No certificate with a private key matches the subject '" + subject + "'.");
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, secret);
		this.sslContext = SSLContext.getInstance("TLS");
		this.sslContext.init(keys.getKeyManagers(), null, null);
		// The settings are only recorded once the key managers and context have been set up
		// without an exception.
		this.settings.certPath = path;
		this.settings.certSubject = subject;
		this.settings.passphrase = password;
	}

	SSLContext getSslContext() {
		return this.sslContext;
	}

	public void setPort(int port) {
		this.settings.port = port;
	}

	public void setMaxConnections(int max) {
		this.settings.count = max;
	}

	public void setMaxPerUser(int max) {
		this.maxPerUser = max;
	}

	public void setSessionTimeout(int seconds) {
		this.settings.timeout = seconds;
	}

	int getSessionTimeout() {
		return this.settings.timeout;
	}

	public void setClientTimeout(int seconds) {
		this.clientTimeout = seconds;
	}

	int getClientTimeout() {
		return this.clientTimeout;
	}

	public void testConnection(String connectionString) throws ConfigException {
		// Uses the same timeout that queries use, so a bad connection string surfaces as a
		// ConfigException before any client connects.
		new TwilioConnection(connectionString, getTimeout()).testConnection();
	}

	boolean atUserLimit(String user) {
		int count = 0;
		// Locking the vector keeps the count consistent while the acceptor and other sessions add
		// and remove entries.
		synchronized (this.sessions) {
			for (int i = 0; i < this.sessions.size(); i++) {
				count += user.equalsIgnoreCase(this.sessions.get(i).user) ? 1 : 0;
			}
		}
		// A limit of zero or less disables the check. The calling session is normally already in
		// the list, so with maxPerUser 2, a third session for the same user gives count 3 and is
		// refused.
		return this.maxPerUser > 0 && count > this.maxPerUser;
	}

	void endSession(SessionBase session) {
		// Removing a session that is not listed changes nothing, which matters because a refused
		// login and the later close both call this.
		this.sessions.remove(session);
	}

	public void start() throws Exception {
		this.listener = new ServerSocket(this.settings.getPort());
		// Set before the thread starts so the accept loop's first check passes.
		this.settings.enabled = true;
		Thread acceptor = new Thread(() -> {
			while (this.settings.enabled) {
				try {
					Socket socket = this.listener.accept();
					// A fresh session object per socket; TDS has its own class, and every other
					// protocol value gets the default session.
					SessionBase session = RemotingDaemon.protocolTds.equals(this.protocol) ? new TdsSession() : new DefaultSession();
					// A count of zero or less means no limit. Over the limit, the socket still
					// gets a session and a thread, but it is opened as refused so it can answer
					// with an error, and it is not listed.
					boolean full = this.settings.count > 0 && this.sessions.size() >= this.settings.count;
					session.open(this, socket, full);
					if (!full) {
						this.sessions.add(session);
					}
					new Thread(session).start();
				} catch (Exception e) {
					// After stop clears the flag, the exception from the closed listener is
					// expected and is not logged.
					if (this.settings.enabled) {
						logError(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));
					}
				}
			}
		}, this.settings.name);
		acceptor.start();
	}

	public void stop() throws Exception {
		// Clearing the flag before closing the listener is what keeps the resulting accept failure
		// out of the log.
		this.settings.enabled = false;
		if (this.listener != null) {
			this.listener.close();
		}
		// Closing a session removes it from the vector through endSession, so the loop walks a
		// copied array instead of the live list.
		SessionBase[] open = this.sessions.toArray(new SessionBase[0]);
		for (int i = 0; i < open.length; i++) {
			open[i].close();
		}
	}
}
