package com.obsatro.ble.callback;

/**
 * Callback interface defining BondStateChanged callbacks. Used for asynchronous communication on BondingState changes.
 */
public interface BondStateChangedCallback {
    /**
     * The bonding state changed
     *
     * @param newBondState New bond state
     */
    void onBondStateChanged(int newBondState);
}
