/*
 * Drives PlaceBetActivity in both its modes against the test Parse server. open builds it from
 * string extras and waits until the home team's name is filled; tap clicks views in order; score
 * reads the two score fields as "home:away". The tests cover three cases. The first places an
 * initial bet and passes the score on to ChooseBrosActivity. The second answers a received
 * challenge, including a failed save and a retry. The third views locked challenges: an answered
 * one shows the viewer's own bet, a finished one the game's final score, and one whose bets are
 * gone shows 0:0.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlaceBetActivityTest {

    /**
     * Extras come as alternating key and value strings, so their count must be even.
     */
    static PlaceBetActivity open(String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceBetActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        PlaceBetActivity activity = Robolectric.buildActivity(PlaceBetActivity.class, intent).setup().get();
        // Waiting on the home team's name lets every test start from a screen whose game has
        // loaded.
        Backend.idleUntil(() -> text(activity, R.id.homeTeamName).length() > 0);
        return activity;
    }

    static String text(PlaceBetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Order matters, since each tap can change the score.
     */
    static void tap(PlaceBetActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static String score(PlaceBetActivity activity) {
        return text(activity, R.id.homeScore) + ":" + text(activity, R.id.awayScore);
    }

    @Test
    public void placesAnInitialBetAndPassesItOnToTheBros() throws Exception {
        String game = Backend.newGame("PL", "TIMED", "Lions", "Tigers");
        PlaceBetActivity activity = open("type", "initial", "match", game);
        assertEquals("Tigers", text(activity, R.id.awayTeamName));
        // The kickoff is 14:00 UTC, shown in the device's zone.
        assertEquals(new SimpleDateFormat("EEEE, MMM d. HH:mm").format(Date.from(Instant.parse("2015-08-08T14:00:00Z"))),
                text(activity, R.id.date));
        // The score button stays hidden for an initial bet.
        assertEquals(View.GONE, activity.findViewById(R.id.scoreButton).getVisibility());

        // homeTeamName and homeScore each add one to home and awayScore one to away: 0:0 to 1:0,
        // then 2:0, then 2:1.
        tap(activity, R.id.homeTeamName, R.id.homeScore, R.id.awayScore);
        assertEquals("2:1", score(activity));
        // Tapping vs clears the score back to 0:0.
        tap(activity, R.id.vs);
        assertEquals("0:0", score(activity));
        // Two taps on awayTeamName give 0:2, then tapping the date clears it to 0:0 again.
        tap(activity, R.id.awayTeamName, R.id.awayTeamName, R.id.date);
        assertEquals("0:0", score(activity));
        // homeScore, awayTeamName and awayScore give 1:2, which the send passes on as int extras.
        tap(activity, R.id.homeScore, R.id.awayTeamName, R.id.awayScore, R.id.sendBetButton);

        Intent bros = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseBrosActivity.class.getName(), bros.getComponent().getClassName());
        assertEquals(1, bros.getIntExtra("homeScore", -1));
        assertEquals(2, bros.getIntExtra("awayScore", -1));
        assertEquals(game, bros.getStringExtra("match"));
    }

    @Test
    public void theReceiverAnswersAChallenge() throws Exception {
        String[] sam = Backend.newUser("sam"), rob = Backend.newUser("rob");
        String[] game = {"Game", Backend.newGame("PL", "TIMED", "Home", "Away")};
        // sam's own bet is 3:0; the receiver's screen must not start from it.
        String[] senderBet = {"Bet", Backend.create("Bet", "user", Backend.user(sam[1]), "game", game, "homeScore", 3, "awayScore", 0)};
        String challenge = Backend.create("Challenge", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]),
                "status", "unread", "game", game, "senderBet", senderBet);
        // sam gets an installation so the answer's push to him can be found in the log.
        Backend.newDevice(sam[1]);
        Backend.signIn(rob);

        PlaceBetActivity activity = open("type", "answer", "challenge", challenge, "bro", sam[0]);
        // The bro extra becomes the action bar title.
        assertEquals(sam[0], activity.getSupportActionBar().getTitle());
        // Opening the challenge marks it read on the server.
        Backend.idleUntil(() -> Backend.get("Challenge", challenge).getString("status").equals("read"));
        assertEquals("0:0", score(activity));
        // Sets the answer to 2:1, which the saved Bet must carry below.
        tap(activity, R.id.homeTeamName, R.id.homeScore, R.id.awayScore);
        // A bet that fails to save is shown, and the screen stays for another try.
        Backend.endSession();
        tap(activity, R.id.sendBetButton);
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fresh session; the screen keeps its 2:1, so the second send saves the same score.
        Backend.signIn(rob);
        tap(activity, R.id.sendBetButton);
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Answering sets the status to answered and links rob's new Bet as receiverBet.
        Backend.idleUntil(() -> Backend.get("Challenge", challenge).getString("status").equals("answered"));
        JSONObject bet = Backend.get("Bet", Backend.get("Challenge", challenge).getJSONObject("receiverBet").getString("objectId"));
        assertEquals(rob[1], bet.getJSONObject("user").getString("objectId"));
        assertEquals(2, bet.getInt("homeScore"));
        assertEquals(1, bet.getInt("awayScore"));
        // The push names the receiver and goes to the sender's device.
        Backend.idleUntil(() -> Backend.pushed(rob[0] + " has answered your bet!", sam[1]));
    }

    @Test
    public void aChallengeIsViewedLockedOrWithItsResult() throws Exception {
        String[] sam = Backend.newUser("sam"), rob = Backend.newUser("rob");
        String[] game = {"Game", Backend.newGame("PL", "TIMED", "Home", "Away")};
        // The played game's final score is 2:2, unlike either bet (3:0 and 1:4).
        String[] played = {"Game", Backend.create("Game", "league", "PL", "status", "FINISHED", "homeTeam", "Home", "awayTeam", "Away",
                "date", "2015-08-08T14:00:00Z", "homeScore", 2, "awayScore", 2)};
        String[] senderBet = {"Bet", Backend.create("Bet", "user", Backend.user(sam[1]), "game", game, "homeScore", 3, "awayScore", 0)};
        String[] receiverBet = {"Bet", Backend.create("Bet", "user", Backend.user(rob[1]), "game", game, "homeScore", 1, "awayScore", 4)};
        String answered = Backend.create("Challenge", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]),
                "status", "answered", "game", game, "senderBet", senderBet, "receiverBet", receiverBet);
        String finished = Backend.create("Challenge", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]),
                "status", "finished", "game", played, "senderBet", senderBet, "receiverBet", receiverBet);
        // Its bets are gone: either side sees it locked at 0:0.
        String[] gone = {"Bet", Backend.delete("Bet", Backend.create("Bet", "user", Backend.user(sam[1])))};
        String lost = Backend.create("Challenge", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]),
                "status", "answered", "game", game, "senderBet", gone, "receiverBet", gone);

        Backend.signIn(sam);
        // sam sent the challenge, so he sees his own bet, 3:0.
        assertLockedAt("3:0", open("type", "answer", "challenge", answered, "bro", rob[0]));
        // Opened while sam is signed in and checked only after the settle below, since its missing
        // bets resolve late.
        PlaceBetActivity sent = open("type", "answer", "challenge", lost, "bro", rob[0]);
        Backend.signIn(rob);
        assertLockedAt("1:4", open("type", "answer", "challenge", answered, "bro", sam[0]));
        // A finished challenge shows the game's 2:2, not either bet.
        assertLockedAt("2:2", open("type", "answer", "challenge", finished, "bro", sam[0]));
        PlaceBetActivity received = open("type", "answer", "challenge", lost, "bro", sam[0]);
        // Gives the fetches of the deleted bets time to fail before both screens are checked.
        Backend.settle();
        assertLockedAt("0:0", sent);
        assertLockedAt("0:0", received);
    }

    /**
     * Waits for the expected score, then checks that the send button is gone and that taps on
     * name, score and vs leave the score unchanged.
     */
    private static void assertLockedAt(String expected, PlaceBetActivity activity) throws Exception {
        Backend.idleUntil(() -> score(activity).equals(expected));
        assertEquals(View.GONE, activity.findViewById(R.id.sendBetButton).getVisibility());
        tap(activity, R.id.homeTeamName, R.id.awayScore, R.id.vs);
        assertEquals(expected, score(activity));
    }
}
