/*
 * Callback interface receiving the CBISItem whose registration was added or removed.
 */
package de.garremex.cbis;

public interface CBISClientRegListener
{
	public void onRegistrationAdded( CBISItem newItem );

	public void onRegistrationRemoved( CBISItem removedItem );
}
