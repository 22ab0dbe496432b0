/*
 * Stand-in for the BlueRadios BRSP library's callback, which no registry serves. Written from the
 * app's calls (MainActivity, BTManager): the app overrides the two abstract methods without calling
 * super and calls super in the others, which do nothing here.
 */
package com.blueradios;

public abstract class BrspCallback {

    public abstract void onConnectionStateChanged(Brsp obj);

    public abstract void onSendingStateChanged(Brsp obj);

    public void onDataReceived(Brsp obj) {
    }

    public void onError(Brsp obj, Exception cause) {
    }

    public void onBrspModeChanged(Brsp obj) {
    }

    public void onBrspStateChanged(Brsp obj) {
    }

    public void onRssiUpdate(Brsp obj) {
    }
}
