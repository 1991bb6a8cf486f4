/*
 * Three string fields with getters only; nothing here sets them, so any of them may be null when
 * read, which is why UpdateTask checks the description.
 */
package android.jiuliudaijia.model;

/**
 * The newest app version the server offers: its version string (compared with R.string.version),
 * where to download it, and what changed.
 */
public class VersionInfo {

	String version;
	String downloadUrl;
	String description;

	public String getVersion() {
		return version;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public String getDescription() {
		return description;
	}
}
