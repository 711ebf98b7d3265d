/*
 * Checks that the score board shows each side's friendship points from the signed-in user's point
 * of view, reaching it the way the app does: open the bet screen to answer a challenge, then tap
 * the score button. The helper does not sign anyone in, so each call must follow the matching
 * Backend.signIn. After the board opens, it waits for the name and points to load and then
 * compares four text fields.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreBoardActivityTest {

    @Test
    public void showsBothUsersPointsWhicheverWayTheFriendshipIsStored() throws Exception {
        String[] sam = Backend.newUser("sam"), rob = Backend.newUser("rob");
        // The friendship stores sam as sender, so 5 is sam's score and 3 is rob's, whoever is
        // viewing.
        Backend.create("Friendship", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]), "senderScore", 5, "receiverScore", 3);
        String[] game = {"Game", Backend.newGame("PL", "TIMED", "Home", "Away")};
        String[] senderBet = {"Bet", Backend.create("Bet", "user", Backend.user(sam[1]), "game", game, "homeScore", 1, "awayScore", 0)};
        String challenge = Backend.create("Challenge", "sender", Backend.user(sam[1]), "reciever", Backend.user(rob[1]),
                "status", "read", "game", game, "senderBet", senderBet);

        Backend.signIn(sam);
        assertScoreBoard(challenge, rob[0], "You: " + sam[0], "5.0", rob[0], "3.0");
        Backend.signIn(rob);
        // Rob is the receiver, so the values swap: his own row reads 3.0 and sam's row reads 5.0.
        assertScoreBoard(challenge, sam[0], "You: " + rob[0], "3.0", sam[0], "5.0");

        // A bro who has left is shown with no name.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), ScoreBoardActivity.class)
                .putExtra("bro", Backend.delete("_User", Backend.newUser("gone")[1]));
        ScoreBoardActivity board = Robolectric.buildActivity(ScoreBoardActivity.class, gone).setup().get();
        Backend.settle();
        assertEquals(0, ((TextView) board.findViewById(R.id.otherUserText)).length());
    }

    private static void assertScoreBoard(String challenge, String bro, String... expected) throws Exception {
        PlaceBetActivity bet = PlaceBetActivityTest.open("type", "answer", "challenge", challenge, "bro", bro);
        PlaceBetActivityTest.tap(bet, R.id.scoreButton);
        ScoreBoardActivity board = Robolectric.buildActivity(ScoreBoardActivity.class, shadowOf(bet).getNextStartedActivity()).setup().get();
        int[] ids = {R.id.currentUserText, R.id.currentUserPoints, R.id.otherUserText, R.id.otherUserPoints};
        // A "0" in the other user's points counts as not yet loaded, so the expected other score
        // must be nonzero for this wait to end.
        Backend.idleUntil(() -> ((TextView) board.findViewById(R.id.otherUserText)).length() > 0
                && !((TextView) board.findViewById(R.id.otherUserPoints)).getText().toString().equals("0"));
        // The expected values follow the order of ids: own label, own points, bro's name, bro's
        // points.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) board.findViewById(ids[i])).getText().toString());
        }
    }
}
