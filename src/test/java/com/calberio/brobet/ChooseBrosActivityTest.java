/*
 * Drives ChooseBrosActivity against the test Parse server. The first test builds friendships in
 * both directions, plus ones to a deleted user. It checks that only the signed-in user's two live
 * friends are listed, that tapping a row toggles its colour and the send button, and that sending
 * works end to end: it saves a Bet and a Challenge to the chosen friend, subscribes this device to
 * the game's channel, pushes to that friend and returns to MainActivity. The second test checks
 * that a send failing on an ended session shows a toast and starts nothing.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseBrosActivityTest {

    @Test
    public void challengesTheSelectedBros() throws Exception {
        String[] ann = Backend.newUser("ann"), bob = Backend.newUser("bob"), cat = Backend.newUser("cat"), dan = Backend.newUser("dan");
        // ann sends to bob and cat sends to ann, so both count as ann's friends whichever side she
        // is on; bob to dan leaves ann out, so dan must not be listed.
        Backend.create("Friendship", "sender", Backend.user(ann[1]), "reciever", Backend.user(bob[1]), "senderScore", 0, "receiverScore", 0);
        Backend.create("Friendship", "sender", Backend.user(cat[1]), "reciever", Backend.user(ann[1]), "senderScore", 0, "receiverScore", 0);
        Backend.create("Friendship", "sender", Backend.user(bob[1]), "reciever", Backend.user(dan[1]), "senderScore", 0, "receiverScore", 0);
        // A friend who has left: neither direction lists him.
        String[] gone = Backend.user(Backend.delete("_User", Backend.newUser("gone")[1]));
        // The pointer keeps the deleted user's id, so the Friendship rows still reference a user
        // that no longer exists.
        Backend.create("Friendship", "sender", Backend.user(ann[1]), "reciever", gone);
        Backend.create("Friendship", "sender", gone, "reciever", Backend.user(ann[1]));
        // Gives bob an installation holding his user pointer, so the push to him can be found in
        // the server log.
        Backend.newDevice(bob[1]);
        String game = Backend.newGame("PL", "TIMED", "Home", "Away");
        Backend.signIn(ann);

        // The 2 and 1 come back below as the saved Bet's homeScore and awayScore; match is the
        // Game objectId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseBrosActivity.class)
                .putExtra("homeScore", 2).putExtra("awayScore", 1).putExtra("match", game);
        ChooseBrosActivity activity = Robolectric.buildActivity(ChooseBrosActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.brosListView);
        // Waiting for the first load means both pulls below start from a filled list.
        Backend.rows(list, 2);
        // Two quick pulls: the first one's late answers add nothing to the second's list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        Backend.pullToRefresh(swipe);
        Backend.pullToRefresh(swipe);
        Backend.settle();
        // Still exactly two rows after both pulls have answered: bob and cat, with no duplicates
        // and no row for the deleted user.
        TextView[] rows = Backend.rows(list, 2);
        int bobsRow = Backend.indexOf(rows, bob[0]);
        Backend.indexOf(rows, cat[0]);
        View send = activity.findViewById(R.id.sendBetsButton);
        // assertNotEquals VISIBLE accepts either GONE or INVISIBLE while nothing is selected.
        assertNotEquals(View.VISIBLE, send.getVisibility());

        // Passing the row view lets the activity recolour it: first tap selects (blue, send
        // shown), second deselects (black, send hidden).
        list.performItemClick(rows[bobsRow], bobsRow, bobsRow);
        assertEquals(Color.BLUE, rows[bobsRow].getCurrentTextColor());
        assertEquals(View.VISIBLE, send.getVisibility());
        list.performItemClick(rows[bobsRow], bobsRow, bobsRow);
        assertEquals(Color.BLACK, rows[bobsRow].getCurrentTextColor());
        assertNotEquals(View.VISIBLE, send.getVisibility());
        // A third tap leaves bob selected for the send; cat is never tapped.
        list.performItemClick(rows[bobsRow], bobsRow, bobsRow);

        send.performClick();
        // The saves are asynchronous; peek does not consume the queued start, so
        // getNextStartedActivity below still finds it.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // This device is subscribed to the game's channel.
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        // The installation has no objectId until its first save, so the server is polled until the
        // row exists and has a channels column.
        Backend.idleUntil(() -> device.getObjectId() != null && Backend.get("_Installation", device.getObjectId()).has("channels"));
        assertEquals(game, Backend.get("_Installation", device.getObjectId()).getJSONArray("channels").getString(0));

        // ann is new to this run, so the first Bet pointing at her is the one just sent.
        JSONObject bet = Backend.find("Bet", "{\"user\":" + Backend.pointer(Backend.user(ann[1])) + "}").getJSONObject(0);
        assertEquals(game, bet.getJSONObject("game").getString("objectId"));
        assertEquals(2, bet.getInt("homeScore"));
        assertEquals(1, bet.getInt("awayScore"));
        JSONArray challenges = Backend.find("Challenge", "{\"sender\":" + Backend.pointer(Backend.user(ann[1])) + "}");
        // Exactly one challenge from ann: the unselected cat gets none.
        assertEquals(1, challenges.length());
        assertEquals(bob[1], challenges.getJSONObject(0).getJSONObject("reciever").getString("objectId"));
        assertEquals("unread", challenges.getJSONObject(0).getString("status"));
        assertEquals(bet.getString("objectId"), challenges.getJSONObject(0).getJSONObject("senderBet").getString("objectId"));
        assertEquals(game, challenges.getJSONObject(0).getJSONObject("game").getString("objectId"));
        // The alert is built from the sender's username and matched in the log against bob's
        // objectId.
        Backend.idleUntil(() -> Backend.pushed(ann[0] + " has challenged you!", bob[1]));
    }

    @Test
    public void aBetThatFailsToSaveIsShownAndTheScreenStays() throws Exception {
        String[] ann = Backend.newUser("ann"), bob = Backend.newUser("bob");
        // A Friendship without score columns; rows(list, 1) below shows it is still listed.
        Backend.create("Friendship", "sender", Backend.user(ann[1]), "reciever", Backend.user(bob[1]));
        Backend.signIn(ann);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseBrosActivity.class)
                .putExtra("match", Backend.newGame("PL", "TIMED", "Home", "Away"));
        ChooseBrosActivity activity = Robolectric.buildActivity(ChooseBrosActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.brosListView);
        list.performItemClick(Backend.rows(list, 1)[0], 0, 0);
        // The session ends only after the list has loaded, so it is the send alone that fails.
        Backend.endSession();
        activity.findViewById(R.id.sendBetsButton).performClick();
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // No activity start is queued, so the screen stays for another try.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
