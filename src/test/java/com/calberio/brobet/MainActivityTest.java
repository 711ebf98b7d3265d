/*
 * Checks MainActivity's challenge list against the test Parse server. A challenge received from
 * bob and one sent to cat must both show, each named by the other user. Tapping the received one
 * opens PlaceBetActivity to answer it, and the start button opens ChooseLeagueActivity. A pull
 * picks up a challenge made later, and two quick pulls leave no duplicates. The second test ends
 * the session before the first load and expects a toast.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsReceivedAndSentChallengesByTheOtherUser() throws Exception {
        String[] ann = Backend.newUser("ann"), bob = Backend.newUser("bob"), cat = Backend.newUser("cat"), dan = Backend.newUser("dan");
        String[] game = {"Game", Backend.newGame("PL", "TIMED", "Home", "Away")};
        // The id is kept to compare with the challenge extra of the answer intent.
        String received = Backend.create("Challenge", "sender", Backend.user(bob[1]), "reciever", Backend.user(ann[1]), "status", "unread", "game", game);
        // Here ann is the sender, so the row must name the receiver, cat.
        Backend.create("Challenge", "sender", Backend.user(ann[1]), "reciever", Backend.user(cat[1]), "status", "unread", "game", game);
        Backend.signIn(ann);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.betsListView);
        // rows returns only once every row is named, since the adapter fetches the other user in
        // the background.
        TextView[] rows = Backend.rows(list, 2);
        int bobsRow = Backend.indexOf(rows, bob[0]);
        Backend.indexOf(rows, cat[0]);

        list.performItemClick(rows[bobsRow], bobsRow, bobsRow);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceBetActivity.class.getName(), answer.getComponent().getClassName());
        // The intent carries type "answer", the challenge's objectId and, as bro, the other user's
        // name.
        assertEquals("answer", answer.getStringExtra("type"));
        assertEquals(received, answer.getStringExtra("challenge"));
        assertEquals(bob[0], answer.getStringExtra("bro"));

        activity.findViewById(R.id.startbet_button).performClick();
        assertEquals(ChooseLeagueActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Made after the first load, so only the refresh below can show dan.
        Backend.create("Challenge", "sender", Backend.user(dan[1]), "reciever", Backend.user(ann[1]), "status", "unread", "game", game);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        Backend.pullToRefresh(swipe);
        Backend.indexOf(Backend.rows(list, 3), dan[0]);
        // Two quick pulls: the first one's late answers add nothing to the second's list.
        Backend.pullToRefresh(swipe);
        Backend.pullToRefresh(swipe);
        Backend.settle();
        // Still exactly three rows once both pulls have answered.
        Backend.rows(list, 3);

        // clickMenuItem returns true only when the activity handles the settings item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        activity.onBackPressed();
        // Back does not finish the home screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedLoadIsShown() throws Exception {
        Backend.signIn(Backend.newUser("ann"));
        // The session is gone before the activity is built, so its very first query fails.
        Backend.endSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
