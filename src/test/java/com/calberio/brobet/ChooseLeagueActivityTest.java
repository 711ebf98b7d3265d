/*
 * Checks ChooseLeagueActivity without the server: the list holds eight leagues with Premier League
 * at position 1, and tapping a position starts ChooseMatchActivity carrying that position as
 * leagueId.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseLeagueActivityTest {

    @Test
    public void listsTheLeaguesAndOpensTheTappedOnesMatches() {
        ChooseLeagueActivity activity = Robolectric.buildActivity(ChooseLeagueActivity.class).setup().get();
        ListView leagues = (ListView) activity.findViewById(R.id.leagesList);
        assertEquals(8, leagues.getAdapter().getCount());
        assertEquals("Premier League", leagues.getAdapter().getItem(1));

        // A null view suffices because only the position is checked in the started intent.
        leagues.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseMatchActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default tells a missing extra apart from a real position such as 0.
        assertEquals(1, next.getIntExtra("leagueId", -1));
    }
}
