package de.garremex.cbis;

/**
 * Callbacks run from CGroupObj.fireEvent. A listener may add or remove listeners inside a
 * callback.
 */
public interface CGroupObjListener {
    void onIndication(CGroupObj cGroupObj);

    void onConfirm(CGroupObj cGroupObj);

    void onConfiguration(CGroupObj cGroupObj);

    void onStatus(CGroupObj cGroupObj);

    /**
     * This is the only callback that receives the hint.
     */
    void onUpdateUI(CGroupObj cGroupObj, CHint cHint);
}
