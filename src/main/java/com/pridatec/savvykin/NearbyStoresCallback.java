/*
 * Passes a nearby-store lookup's completion to MainActivity.handleNearbyStores unchanged and in
 * the same order: the raw store list, the latitude, the longitude and the message.
 */
package com.pridatec.savvykin;

import java.util.List;

final class NearbyStoresCallback implements NearbyStoreClient.Callback {
    private final MainActivity mainActivity;

    NearbyStoresCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onComplete(List stores, double latitude, double longitude, String message) {
        MainActivity.handleNearbyStores(mainActivity, stores, latitude, longitude, message);
    }
}
