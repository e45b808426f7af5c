/*
 * Holds one display name, set at construction and only read afterwards.
 */
package PelviRix;

public class SiteInfo {
	private String displayName;

	public SiteInfo(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}
}
