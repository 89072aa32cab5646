package com.obsatro.ble.callback;

/**
 * Callback interface defining InitiateBonding callbacks. Used for asynchronous communication on StartBonding responses.
 */
public interface InitiateBondingCallback {
    /**
     * A pairing request is sent out to the watch. Device is now busy.
     */
    void onBusyAlreadyBonding();

    /**
     * The device is now bonded (paired)
     */
    void onBonded();
}
