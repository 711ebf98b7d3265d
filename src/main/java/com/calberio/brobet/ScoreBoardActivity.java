/*
 * Shows the points standing between the current user and one other user whose id arrives in the
 * "bro" intent extra. onCreate binds the views, builds a pointer for the other user and starts
 * getDataFromDB, which fetches that user's name and runs two Friendship queries, one for each
 * direction of sender and receiver. Each query maps the stored senderScore and receiverScore onto
 * the "you" and "other" labels by role, so whichever row exists fills in the points.
 */
package com.calberio.brobet;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class ScoreBoardActivity extends ActionBarActivity {
    TextView currentUserText, otherUserText, currentUserPoints, otherUserPoints;
    ParseUser otherUser;
    ListView betHistory;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scoreboard_activity);
        currentUserText = (TextView) findViewById(R.id.currentUserText);
        otherUserText = (TextView) findViewById(R.id.otherUserText);
        currentUserPoints = (TextView) findViewById(R.id.currentUserPoints);
        otherUserPoints = (TextView) findViewById(R.id.otherUserPoints);
        betHistory = (ListView) findViewById(R.id.betHistory);
        // Builds a pointer holding only the objectId; the username is loaded later by
        // fetchIfNeededInBackground.
        otherUser = ParseUser.createWithoutData(ParseUser.class, getIntent().getStringExtra("bro"));
        currentUserText.setText("You: " + ParseUser.getCurrentUser().getUsername());
        getDataFromDB();


    }
    private void getDataFromDB(){
        otherUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    otherUserText.setText(parseObject.getString("username"));
                }
            }
        });
        // With the current user as sender, senderScore is the current user's points and
        // receiverScore the other user's.
        ParseQuery<ParseObject> senderScoreQuery = ParseQuery.getQuery("Friendship");
        senderScoreQuery.whereEqualTo("sender", ParseUser.getCurrentUser());
        senderScoreQuery.whereEqualTo("reciever",otherUser);
        senderScoreQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject friendship, ParseException e) {
                if (e == null){
                    if (friendship != null) {

                        // A null score leaves its label unchanged.
                        Double senderScore = friendship.getDouble("senderScore");
                        Double receiverScore = friendship.getDouble("receiverScore");
                        if (senderScore != null) {
                            currentUserPoints.setText(senderScore.toString());
                        }
                        if (receiverScore != null) {
                            otherUserPoints.setText(receiverScore.toString());
                        }
                    }

                }
            }
        });
        // Roles are reversed, so senderScore belongs to the other user; if both rows exist,
        // whichever callback finishes last sets the labels.
        ParseQuery<ParseObject> receiverScoreQuery = ParseQuery.getQuery("Friendship");
        receiverScoreQuery.whereEqualTo("reciever",ParseUser.getCurrentUser());
        receiverScoreQuery.whereEqualTo("sender", otherUser);
        receiverScoreQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject friendship, ParseException e) {
                if(e ==null){
                    if(friendship!=null) {
                        Double senderScore = friendship.getDouble("senderScore");
                        Double receiverScore = friendship.getDouble("receiverScore");
                        if (senderScore != null) {
                            otherUserPoints.setText(senderScore.toString());
                        }
                        if (receiverScore != null) {
                            currentUserPoints.setText(receiverScore.toString());
                        }
                    }
                }
            }
        });
    }


}
