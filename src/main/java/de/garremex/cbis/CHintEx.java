/*
 * Pairs a caller's hint with a group-address key, as built for CGroupObj requests.
 */
package de.garremex.cbis;

class CHintEx {
    public Object hint;
    public Short key;

    CHintEx(Short key, Object hint) {
        this.key = key;
        this.hint = hint;
    }
}
