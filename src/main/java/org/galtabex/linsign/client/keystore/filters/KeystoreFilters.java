/*
 * Combines keystore entry filters with a logical AND. An entry passes only if every added filter
 * accepts it, checked in insertion order and stopping at the first rejection. An empty set passes
 * everything.
 */
package org.galtabex.linsign.client.keystore.filters;

import java.util.ArrayList;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;

/**
 * A set of filters 
 *
 */
public class KeystoreFilters {

	private ArrayList<KeystoreEntryFilter> filters;
	private boolean enabled = false;

	public KeystoreFilters() {
		filters = new ArrayList<KeystoreEntryFilter>();
		enabled = true;
	}

	public void add(KeystoreEntryFilter filter) {
		filters.add(filter);
		enabled = true;
	}

	public boolean acceptMyEntry(KeyStoreEntry cert) {
		// Adding a filter re-enables the set, so setEnabled(false) must come after any add.
		if (!enabled) return true;
		for(KeystoreEntryFilter filter : filters) {
			if (filter.accept(cert) == false) {
				return false;
			}
		}
		return true;
	}

	public void setEnabled(boolean activation) {
		enabled = activation;
	}
}
