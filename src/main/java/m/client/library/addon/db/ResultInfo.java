/*
 * Holds the status, error text and file details of one database file operation in plain settable
 * fields, none set by the constructor.
 */
package m.client.library.addon.db;

/**
 * The outcome of a database file operation; as text, its status.
 */
public class ResultInfo {

	private String status;
	private String error;
	private String path;
	private String alias;
	private String source;
	private String name;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public String getError() { return error; }
	public void setError(String error) { this.error = error; }

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public String toString() {
		// Only the status shows; the text is "null" while no status has been set.
		return status;
	}
}
