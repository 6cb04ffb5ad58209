/*
 * Holds the four main navigation labels as a fixed array.
 */
package com.pridatec.savvykin;

final class NavigationModel {
    private NavigationModel() {}

    static final String[] MAIN_LABELS = {"Shop", "Cart", "Compare", "Profile"};
}
