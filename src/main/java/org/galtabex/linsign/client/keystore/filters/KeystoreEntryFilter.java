/*
 * Base for keystore entry tests; accept returns true to keep an entry.
 */
package org.galtabex.linsign.client.keystore.filters;

import org.galtabex.linsign.client.keystore.KeyStoreEntry;

public abstract class KeystoreEntryFilter {

	public abstract boolean accept(KeyStoreEntry cert);

}
