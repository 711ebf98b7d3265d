/*
 * Follows the league screen into ChooseMatchActivity and checks which games it lists from the test
 * server. Three games that differ by league or status get run-unique team names. Only the PL TIMED
 * one may appear, as "home vs away", and tapping it opens PlaceBetActivity for an initial bet on
 * that game. Two quick refreshes must then leave the list size unchanged.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseMatchActivityTest {

    @Test
    public void listsTheLeaguesTimedGamesAndOpensTheTappedOne() throws Exception {
        // The shared server keeps games from other tests and runs, which may also be listed, so
        // rows are matched by these unique names rather than by count.
        String run = "" + System.nanoTime();
        String timed = Backend.newGame("PL", "TIMED", "Home" + run, "Away" + run);
        Backend.newGame("PL", "FINISHED", "Done" + run, "Away" + run);
        Backend.newGame("LL", "TIMED", "Spain" + run, "Away" + run);

        ChooseLeagueActivity leagues = Robolectric.buildActivity(ChooseLeagueActivity.class).setup().get();
        ((ListView) leagues.findViewById(R.id.leagesList)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(leagues).getNextStartedActivity();
        ChooseMatchActivity activity = Robolectric.buildActivity(ChooseMatchActivity.class, intent).setup().get();
        assertEquals("Premier League", activity.getSupportActionBar().getTitle());

        ListView list = (ListView) activity.findViewById(R.id.matchList);
        List<Object> shown = new ArrayList<>();
        // The list is re-read on each poll because it may still be empty or half filled.
        Backend.idleUntil(() -> {
            shown.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                shown.add(list.getAdapter().getItem(i));
            }
            return shown.contains("Home" + run + " vs Away" + run);
        });
        // Neither the FINISHED PL game nor the TIMED LL game may show.
        assertFalse(shown.contains("Done" + run + " vs Away" + run));
        assertFalse(shown.contains("Spain" + run + " vs Away" + run));

        int row = shown.indexOf("Home" + run + " vs Away" + run);
        list.performItemClick(null, row, row);
        Intent bet = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceBetActivity.class.getName(), bet.getComponent().getClassName());
        assertEquals("initial", bet.getStringExtra("type"));
        assertEquals(timed, bet.getStringExtra("match"));

        // Two quick pulls: the first one's late answer adds nothing to the second's list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        Backend.pullToRefresh(swipe);
        Backend.pullToRefresh(swipe);
        Backend.settle();
        // The count must equal the first load's: the first pull's late answer must not append a
        // second copy.
        assertEquals(shown.size(), list.getAdapter().getCount());
    }
}
