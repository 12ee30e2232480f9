/*
 * Callbacks a CDirectObj invokes on its listeners, one per event kind; only onUpdateUI also
 * receives a hint.
 */
package de.garremex.cbis;

public interface CDirectObjListener
{
    public void onIndication(CDirectObj sender);

    public void onConfirm(CDirectObj sender);

    public void onConfiguration(CDirectObj sender);

    public void onStatus(CDirectObj sender);

    public void onUpdateUI(CDirectObj sender, CHint hint);
}
