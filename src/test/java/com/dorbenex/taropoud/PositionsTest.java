/*
 * Checks that positions (provinces, cities, neighbourhoods) are kept in the local database by type
 * and parent id. One test writes rows straight through DatabaseHelper, and the other runs the
 * positions task against Host and reads back what it stored. list turns positionModel rows into
 * "id title" strings, so a whole list can be compared in order. fetch clears earlier toasts and
 * waits for the task to report FINISHED, so each check reads only finished writes and sees only
 * that fetch's toast.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import com.dorbenex.taropoud.models.positionModel;
import com.dorbenex.taropoud.services.positions;
import com.dorbenex.taropoud.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
    @Test
    public void helperKeepsProvincesApartAndGivesEachParentItsChildrenOnce() {
        DatabaseHelper helper = new DatabaseHelper(Taropoud.context);
        helper.insertPosition(2, "اصفهان", 0, "province");
        helper.insertPosition(1, "تهران", 0, "province");
        // City id 2 shares its id with province 2, yet the next check still expects two provinces
        // and this city under parent 1, so ids are kept apart by type.
        helper.insertPosition(2, "کرج", 1, "city");
        helper.insertPosition(102, "ری", 1, "city");
        helper.insertPosition(1021, "شهرری", 102, "neighbour");
        // Province 1 is inserted a second time; the check below expects it listed once.
        helper.insertPosition(1, "تهران", 0, "province");
        assertEquals(List.of("2 اصفهان", "1 تهران"), list(helper.getProvinces()));
        assertEquals(List.of("2 کرج", "102 ری"), list(helper.getChild("1")));
        assertEquals(List.of("1021 شهرری"), list(helper.getChild("102")));
        // An unknown parent gives an empty list rather than null.
        assertEquals(List.of(), list(helper.getChild("3")));
    }

    @Test
    public void fetchedCitiesAndNeighboursAreStoredUnderTheirParentAndAFailureStoresNothing() throws IOException {
        Host.connect();
        DatabaseHelper helper = new DatabaseHelper(Taropoud.context);
        fetch(true, 1, "city");
        fetch(true, 101, "neighbour");
        assertEquals(List.of("101 تهران", "102 ری"), list(helper.getChild("1")));
        assertEquals(List.of("1011 ونک", "1012 تجریش"), list(helper.getChild("101")));
        // Storing children creates no province rows.
        assertEquals(List.of(), list(helper.getProvinces()));

        Host.disconnect();
        // With Host disconnected the fetch fails: the check expects the server-error toast and
        // nothing stored under parent 2.
        fetch(true, 2, "city");
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), list(helper.getChild("2")));
    }

    private static void fetch(boolean hasParent, int parent, String type) {
        ShadowToast.reset();
        positions task = new positions(Taropoud.context, hasParent, parent, type, -1);
        task.execute();
        Host.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static List<String> list(List<positionModel> positions) {
        List<String> list = new ArrayList<>();
        for (positionModel p : positions) list.add(p.getId() + " " + p.getTitle());
        return list;
    }
}
