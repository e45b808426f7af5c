/*
 * Static helpers for null-tolerant string tests, parsing with defaults, splitting, stream and
 * charset reading, error text, masking secret connection properties and timestamped logging. Read
 * and decode failures are rethrown as ConfigException through ErrorFactory.
 */
package PelviRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class StringUtil {
	/**
	 * A property whose lower-cased name contains any of these fragments has its value masked.
	 */
	private static final String[] secretProperties = { "authtoken", "password", "secret", "token" };

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String[] split(String s, String separator) {
		return split(s, false, separator);
	}

	/**
	 * Scans from one separator to the next and drops blank parts unless keepEmpty is set. For
	 * "a;;b;" with ";" the result is a, b. With keepEmpty it is a, "", b, "", because the loop
	 * also runs once with start equal to the length. Null input gives an empty array.
	 */
	public static String[] split(String s, boolean keepEmpty, String separator) {
		Vector<String> parts = new Vector<String>();
		if (s != null) {
			int start = 0;
			while (start <= s.length()) {
				int end = s.indexOf(separator, start);
				if (end < 0) {
					end = s.length();
				}
				String part = s.substring(start, end);
				if (keepEmpty || part.trim().length() > 0) {
					parts.add(part);
				}
				start = end + separator.length();
			}
		}
		return parts.toArray(new String[0]);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Trims and lower-cases the input. Anything outside the listed words, such as "maybe", returns
	 * the default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		String v = s.trim().toLowerCase();
		if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
			return true;
		}
		if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	public static String toKey(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			// Any exception, a null input included, yields the default. So " 42 " gives 42 and
			// "4.2" gives the default.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		return parseInt(s, defaultValue);
	}

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String nameOf(Object value) {
		return value == null ? "" : value.getClass().getSimpleName();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static String extension(String path) {
		String name = new File(path).getName();
		// Only the file name is examined and the dot is kept, so "dir.v2/file" gives "" and
		// "a/b.tar.gz" gives ".gz".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	public static byte[] readAll(InputStream is) throws ConfigException {
		// The caller's stream is closed whether or not reading succeeds.
		try (is) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw ErrorFactory.wrap(e, new ErrorMessage("Cannot read: " + describe(e)));
		}
	}

	public static String decode(byte[] bytes, String charset) throws ConfigException {
		try {
			return new String(bytes, charset);
		} catch (IOException e) {
			throw ErrorFactory.wrap(e, new ErrorMessage("Unknown charset: " + charset));
		}
	}

	public static InputStream openStream(Resource resource, String name) throws ConfigException {
		InputStream is = resource.getResourceAsStream(name);
		if (is == null) {
			throw ErrorFactory.create(new ErrorMessage("Cannot open resource: " + name));
		}
		return is;
	}

	public static String describe(Throwable e) {
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	public static String stackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String maskConnectionString(String connectionString) {
		if (connectionString == null) {
			return null;
		}
		StringBuilder masked = new StringBuilder();
		Vector<String[]> pairs = ValueDecoder.pairs(connectionString);
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = pairs.get(i);
			boolean secret = false;
			for (int j = 0; j < secretProperties.length; j++) {
				secret = secret || pair[0].toLowerCase().contains(secretProperties[j]);
			}
			// Each pair is rebuilt as key=value followed by ';', so pairs User/a and Password/x
			// give "User=a;Password=********;".
			masked.append(pair[0]).append('=').append(secret ? "********" : pair[1]).append(';');
		}
		return masked.toString();
	}

	public static synchronized void writeLog(String message, String path) throws ConfigException {
		// Synchronized, so lines from several threads are written one at a time. A null path
		// prints to standard output.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
		if (path == null) {
			System.out.println(line);
			return;
		}
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(line + System.lineSeparator());
		} catch (IOException e) {
			throw new ConfigException(path, describe(e));
		}
	}
}
