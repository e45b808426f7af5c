/*
 * Opens named resources as streams; StringUtil.openStream rejects a null stream.
 */
package PelviRix;

import java.io.InputStream;

public interface Resource {
	InputStream getResourceAsStream(String name);
}
