/*
 * Keeps an ordered list of listeners of type L and notifies each one by passing it to a
 * FireHandler callback. Duplicates are allowed, remove drops the first equal entry, and
 * getListenerList exposes the live list.
 */
package net.jaldanix.gtracker_wizard.API;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ListenerList<L> {
	private List<L> listenerList = new ArrayList<L>();

	public void add(L listener) {
		listenerList.add(listener);
	}

	// Iterate over a copy so listeners may add or remove themselves while firing
	public void fireEvent(FireHandler<L> fireHandler) {
		Iterator<L> iterator = new ArrayList<L>(listenerList).iterator();
		while (iterator.hasNext()) {
			fireHandler.fireEvent(iterator.next());
		}
	}

	public void remove(L listener2Remove) {
		listenerList.remove(listener2Remove);
	}

	public List<L> getListenerList() {
		return listenerList;
	}

	public interface FireHandler<L> {

		void fireEvent(L listener);
	}
}
