/*
 * Makes a log path absolute and, for schemes 1 to 3, inserts a date stamp before the extension.
 * Scheme 1 stamps the day, 2 the Monday of the current week, and 3 the month.
 */
package PelviRix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogPaths {
	public static String resolve(String path, int scheme) {
		if (path == null) {
			return null;
		}
		String absolute = new File(path).getAbsolutePath();
		if (scheme < 1 || scheme > 3) {
			return absolute;
		}
		Calendar now = Calendar.getInstance();
		if (scheme == 2) {
			// Steps back to Monday: Monday gives (2 + 5) % 7 = 0 days and Sunday gives (1 + 5) % 7
			// = 6 days.
			now.add(Calendar.DAY_OF_MONTH, -((now.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		}
		String stamp = new SimpleDateFormat(scheme == 3 ? "yyyyMM" : "yyyyMMdd").format(now.getTime());
		int dot = absolute.lastIndexOf('.');
		// A dot that appears only in a directory name, or no dot at all, means no extension, so
		// the stamp goes at the end.
		if (dot <= absolute.lastIndexOf(File.separatorChar)) {
			return absolute + "-" + stamp;
		}
		return absolute.substring(0, dot) + "-" + stamp + absolute.substring(dot);
	}
}
