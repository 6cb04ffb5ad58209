/*
 * Checks ProfileAddress.parse, which splits one comma-separated line into street, unit, city,
 * state and ZIP, and the two ways the fields are joined back together. Parsing takes the first
 * part as the street, takes state and ZIP from the end, drops country words and keeps the middle
 * as the city. Joining skips blank fields and collapses repeated spaces.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProfileAddressTest {
    private static String fields(ProfileAddress address) {
        return address.street + "|" + address.unit + "|" + address.city + "|" + address.state + "|" + address.zip;
    }

    @Test
    public void parseTakesStreetFirstThenZipStateAndLeavesTheRestAsCity() {
        // The unit is not split out: "Apt 4" stays in the city field and the unit field is empty.
        assertEquals("12 Oak St||Apt 4, Dayton|OH|45402",
                fields(ProfileAddress.parse("12 Oak St, Apt 4, Dayton, OH 45402")));
        assertEquals("1 Main St||Springfield|IL|62701-1234",
                fields(ProfileAddress.parse("1 Main St, Springfield, IL, 62701-1234, United States")));
        assertEquals("12 Oak St||Dayton|OH|45402",
                fields(ProfileAddress.parse("  12   Oak St ,, Dayton , usa, OH \t 45402 ")));
        // With only two parts, the second becomes the city, and state and ZIP stay empty.
        assertEquals("5 Elm Rd||Apt 4||", fields(ProfileAddress.parse("5 Elm Rd, Apt 4")));
    }

    @Test
    public void parseOfEmptyInputGivesEmptyFields() {
        // Null, blank and country-only input all give five empty fields, and an empty address
        // joins to an empty string.
        assertEquals("||||", fields(ProfileAddress.parse(null)));
        assertEquals("||||", fields(ProfileAddress.parse(" , USA ,  ")));
        assertEquals("", ProfileAddress.parse("").fullAddress());
    }

    @Test
    public void searchAddressLeavesOutUnitWhileFullAddressKeepsIt() {
        ProfileAddress address = new ProfileAddress(" 12 Oak  St", "Apt 4", "Dayton", "OH", "45402");
        assertEquals("12 Oak St, Dayton, OH, 45402", address.searchAddress());
        assertEquals("12 Oak St, Apt 4, Dayton, OH, 45402", address.fullAddress());
        // Null and blank fields are left out together with their separators.
        assertEquals("12 Oak St, OH", new ProfileAddress("12 Oak St", null, " ", "OH", "").fullAddress());
    }
}
