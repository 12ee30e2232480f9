/*
 * Callbacks that CGroupObj calls from fireEvent, one per event kind; addListener also calls
 * onStatus.
 */
package de.garremex.cbis;

public interface CGroupObjListener {
    void onIndication(CGroupObj sender);

    void onConfirm(CGroupObj sender);

    void onConfiguration(CGroupObj sender);

    void onStatus(CGroupObj sender);

    void onUpdateUI(CGroupObj sender, CHint hint);
}
