/*
 * Base for resource lists holding a listener, a wrapper and parallel vectors of resource column
 * names and values. Subclasses supply size and getItem. config wraps the text in a ConfigRequest
 * for handleConfig, which rejects every setting with 604 unless overridden.
 */
package PelviRix;

import java.util.Vector;

public abstract class ResourceListBase {
	protected Object listener;
	protected Object wrapper;
	protected boolean includeResourceColumns;
	protected Vector<String> resourceColumns = new Vector<String>();
	protected Vector<String> resourceValues = new Vector<String>();
	protected int listType;

	public ResourceListBase(Object listener, Object wrapper) {
		this.listener = listener;
		this.wrapper = wrapper;
	}

	/**
	 * Leaves listType, listener and wrapper unchanged.
	 */
	public void reset() {
		this.includeResourceColumns = false;
		this.resourceColumns.clear();
		this.resourceValues.clear();
	}

	public String config(String setting) throws ComponentException {
		return handleConfig(new ConfigRequest(setting));
	}

	protected String handleConfig(ConfigRequest request) throws ComponentException {
		throw new ComponentException(604, "Unknown setting.");
	}

	protected abstract int size();

	protected abstract ResourceItem getItem(int rowIndex);

	protected void setListType(int type) {
		this.listType = type;
	}
}
