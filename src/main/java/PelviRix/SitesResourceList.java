/*
 * A resource list whose settings are read and written by name through handleConfig, which passes
 * unknown names to the base class. Resource columns are stored flat in resourceColumns as
 * name/value pairs, so column i has its name at 2i and its value at 2i+1. Setting a value also
 * records the name and value in resourceValues. Rows are read from the items vector, and position
 * events go to the constructor's listener when it implements PositionListener.
 */
package PelviRix;

import java.util.Vector;

public class SitesResourceList extends ResourceListBase implements PositionListener {
	private Vector sites = new Vector();
	private Vector items = new Vector();
	private Vector siteInfos = new Vector();
	private ParamString listParams = new ParamString();
	private PositionListener listener = null;

	public SitesResourceList(Object listener, Object wrapper) {
		super(listener, wrapper);
		if (listener instanceof PositionListener)
			this.listener = (PositionListener)listener;
		// Clears the vectors and sets the default list type and search parameters.
		resetLists();
	}

	@Override
	public void reset() {
		super.reset();
		resetLists();
	}

	@Override
	protected String handleConfig(ConfigRequest request) throws ComponentException {
		if (request.is("ListSitesParams")) {
			if (request.isGet())
				return this.listParams.getValue();
			this.listParams.setValue(request.getRawValue());
		}
		else if ((request.is("SitesDisplayName")) && (request.isGet())) {
			// The index is checked against siteInfos; out of range gives error 605.
			int index = request.getIndex();
			if ((index < 0) || (index >= this.siteInfos.size())) {
				throw new ComponentException(605, "Invalid index.");
			}
			return ((SiteInfo)this.siteInfos.get(index)).getDisplayName();
		}
		else if (request.is("IncludeResourceColumns")) {
			if (request.isGet())
				return this.includeResourceColumns ? "True" : "False";
			this.includeResourceColumns = request.getBooleanValue();
		}
		else if (request.is("ResourceColumnsCount")) {
			// The count is half the flat size. Setting 3 resizes the vector to 6 slots.
			if (request.isGet())
				return resourceColumns.size() / 2 + "";
			resourceColumns.setSize(request.getIntValue() * 2);
		} else if (request.is("ResourceColumnsName")) {
			int index = request.getIndex();
			// With 6 slots, index 2 uses slot 4 and is accepted. Index 3 would need slot 6 and is
			// rejected.
			if ((index < 0) || (index * 2 >= resourceColumns.size())) {
				throw new ComponentException(605, "Invalid index.");
			}
			if (request.isGet()) {
				return resourceColumns.get(index * 2);
			}
			resourceColumns.set(index * 2, request.getStringValue());
		}
		else if (request.is("ResourceColumnsValue")) {
			int index = request.getIndex();
			String name;
			if ((index < 0) || (index * 2 >= resourceColumns.size())) {
				throw new ComponentException(605, "Invalid index.");
			}
			if (request.isGet()) {
				return resourceColumns.get(index * 2 + 1);
			}
			name = resourceColumns.get(index * 2);
			resourceColumns.set(index * 2 + 1, request.getStringValue());

			// resourceValues is also flat: the value sits right after the name that indexOf finds.
			// An unseen name adds a new pair.
			int itemIndex = resourceValues.indexOf(name);
			if (itemIndex < 0) {
				resourceValues.add(name);
				resourceValues.add(request.getStringValue());
			} else {
				resourceValues.set(itemIndex + 1, request.getStringValue());
			}
		} else {
			return super.handleConfig(request);
		}
		// Each setter, and each handled name that returns nothing else, answers with an empty
		// string.
		return "";
	}

	@Override
	protected int size() {
		return this.items.size();
	}

	@Override
	protected ResourceItem getItem(int rowIndex) {
		return (ResourceItem)this.items.get(rowIndex);
	}

	private void resetLists() {
		this.sites.clear();
		this.items.clear();
		this.siteInfos.clear();

		// reset calls this as well, so the list type and "?search=*" are restored on every reset.
		setListType(2);
		this.listParams.setValue("?search=*");
	}

	@Override
	public void onPosition(int root, int currentPos, boolean[] byReference) {
		if (this.listener != null)
			this.listener.onPosition(root, currentPos, byReference);
	}
}
