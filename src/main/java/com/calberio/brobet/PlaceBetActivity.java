/*
 * Shows one match's teams and kick-off time with a score prediction, and lets the user raise or
 * reset the two scores by tapping and then send them. The launching intent's "type" extra picks
 * the path: "initial" loads a Game by id and later forwards the scores to ChooseBrosActivity,
 * while "answer" loads a Challenge, then its Game, and fills the scores from the result, the
 * sender's bet, the receiver's bet or the game. Loading runs in Parse background callbacks, which
 * write the fields homeScore, awayScore, challenge and isPlayed that onClick then reads. isPlayed
 * starts true, so score taps and sending do nothing until a path sets it false.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PlaceBetActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * The predicted goals on screen; onClick increments or resets them and sends them, and they
     * start at the int default of 0.
     */
    int homeScore, awayScore;
    Button homeButton, awayButton, vsButton, dateButton, homeScoreText, awayScoreText, sendButton, scoreBoardButton;
    /**
     * Stays null on the "initial" path, and onClick uses that null to choose between forwarding to
     * ChooseBrosActivity and saving an answer bet.
     */
    public ParseObject challenge;
    public String type, broUsername;
    /**
     * When true, onClick ignores the score and send buttons and only the scoreboard button acts.
     */
    Boolean isPlayed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bet_activity);
        // Locks input until getMatchFromDB decides the bet can still be edited.
        isPlayed = true;
        homeButton = (Button) findViewById(R.id.homeTeamName);
        awayButton = (Button) findViewById(R.id.awayTeamName);
        vsButton = (Button) findViewById(R.id.vs);
        dateButton = (Button) findViewById(R.id.date);
        homeScoreText = (Button) findViewById(R.id.homeScore);
        awayScoreText = (Button) findViewById(R.id.awayScore);
        sendButton =(Button) findViewById(R.id.sendBetButton);
        scoreBoardButton = (Button) findViewById(R.id.scoreButton);
        // getMatchFromDB calls equals on type, so the launching intent must supply the "type"
        // extra.
        type = getIntent().getStringExtra("type");
        broUsername = getIntent().getStringExtra("bro");

        homeButton.setOnClickListener(this);
        awayButton.setOnClickListener(this);
        vsButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        homeScoreText.setOnClickListener(this);
        awayScoreText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Hidden by default and shown only once a path finds the bet still open.
        sendButton.setVisibility(View.GONE);
        scoreBoardButton.setOnClickListener(this);


        getMatchFromDB();


    }

    /**
     * Chooses the screen state from type and fills it asynchronously; the UI updates happen in the
     * Parse callbacks, not before this method returns.
     */
    private void getMatchFromDB(){

        // A type other than "initial" or "answer" leaves the screen empty and locked.
        if (type.equals("initial"))
        {
            isPlayed = false;
            sendButton.setVisibility(View.VISIBLE);
            scoreBoardButton.setVisibility(View.GONE);

            // The "match" extra holds the Game objectId; onClick reads it again when forwarding
            // the prediction.
            String matchId = getIntent().getExtras().getString("match");
            ParseQuery<ParseObject> matchQuery = ParseQuery.getQuery("Game");
            matchQuery.getInBackground(matchId, new GetCallback<ParseObject>() {
                public void done(ParseObject game, ParseException e) {
                    if (e == null) {
                        homeButton.setText(game.getString("homeTeam"));
                        awayButton.setText(game.getString("awayTeam"));
                        String dateStr = game.getString("date");
                        try {
                            // The quoted 'Z' is matched as a literal, so the time is read as UTC.
                            // The display formatter then shows it in the device's default zone.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date gameDate = formatter.parse(dateStr);
                            String date = new SimpleDateFormat("EEEE, MMM d. HH:mm").format(gameDate);
                            dateButton.setText(date);
                        } catch (java.text.ParseException e1) {
                            e1.printStackTrace();
                        }
                        // A negative stored score means no result yet: the field becomes 0 while
                        // the label keeps its layout text, so homeScore -1 gives homeScore 0 and
                        // an unchanged button.
                        if (game.getNumber("homeScore").intValue() < 0) {
                            homeScore = 0;

                        } else {
                            homeScore = game.getNumber("homeScore").intValue();
                            homeScoreText.setText(game.getNumber("homeScore").toString());

                        }
                        if (game.getNumber("awayScore").intValue() < 0){
                                awayScore = 0;
                            // set default
                        } else {
                            awayScore = game.getNumber("awayScore").intValue();
                            awayScoreText.setText(game.getNumber("awayScore").toString());

                        }
                    }
                }
            });
        }else if(type.equals("answer")) {
            // On this path the action bar title shows the other user's name from the "bro" extra.
            getSupportActionBar().setTitle(broUsername);
            String challengeId = getIntent().getStringExtra("challenge");
            ParseQuery<ParseObject> challengeQuery = ParseQuery.getQuery("Challenge");
            challengeQuery.getInBackground(challengeId, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject challengeObject, ParseException e) {
                    if(e==null){
                        challenge = challengeObject;
                        // Only a viewer who is not the sender can open the bet or mark it read; a
                        // sender viewing their own challenge keeps isPlayed true.
                        if(!challengeObject.getParseUser("sender").equals(ParseUser.getCurrentUser())){
                            // An answered or finished challenge is locked; any other status lets
                            // the receiver place a bet.
                            if(challengeObject.getString("status").equals("answered") || challengeObject.getString("status").equals("finished")){
                                isPlayed = true;
                                sendButton.setVisibility(View.GONE);
                            }else{
                                isPlayed = false;
                                sendButton.setVisibility(View.VISIBLE);
                            }
                            // Marks the first view by the receiver; the save result is not
                            // checked.
                            if(challenge.getString("status").equals("unread")){
                                challenge.put("status", "read");
                                challenge.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                    }
                                });
                            }
                        }


                        // Only the game pointer's id is taken, and a fresh query loads the team
                        // names and date.
                        String matchId = challengeObject.getParseObject("game").getObjectId();
                        ParseQuery<ParseObject> matchQuery = ParseQuery.getQuery("Game");
                        matchQuery.getInBackground(matchId, new GetCallback<ParseObject>() {
                            public void done(ParseObject game, ParseException e) {
                                if (e == null) {
                                    homeButton.setText(game.getString("homeTeam"));
                                    awayButton.setText(game.getString("awayTeam"));
                                    String dateStr = game.getString("date");
                                    try {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        Date gameDate = formatter.parse(dateStr);
                                        String date = new SimpleDateFormat("EEEE, MMM d. HH:mm").format(gameDate);
                                        dateButton.setText(date);
                                    } catch (java.text.ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Score precedence: a finished challenge shows the game
                                    // result, otherwise the sender sees their own bet, then a
                                    // receiver who has answered sees theirs, and anyone else sees
                                    // the game's score.
                                    if(challenge.getString("status").equals("finished")){
                                        challenge.getParseObject("game").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject game, ParseException e) {
                                                if (e == null) {
                                                    homeScore = game.getNumber("homeScore").intValue();
                                                    awayScore = game.getNumber("awayScore").intValue();
                                                    homeScoreText.setText(game.getNumber("homeScore").toString());
                                                    awayScoreText.setText(game.getNumber("awayScore").toString());
                                                }
                                            }
                                        });
                                    }else if(challenge.getParseUser("sender").equals(ParseUser.getCurrentUser())){
                                        // The bet may be only a pointer, so it is fetched before
                                        // its scores are read.
                                        challenge.getParseObject("senderBet").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject senderBet, ParseException e) {
                                                if (e == null) {
                                                    homeScore = senderBet.getNumber("homeScore").intValue();
                                                    awayScore = senderBet.getNumber("awayScore").intValue();
                                                    homeScoreText.setText(senderBet.getNumber("homeScore").toString());
                                                    awayScoreText.setText(senderBet.getNumber("awayScore").toString());
                                                }
                                            }
                                        });

                                    }else if(challenge.getParseUser("reciever").equals(ParseUser.getCurrentUser())&&challenge.getString("status").equals("answered")){
                                        challenge.getParseObject("receiverBet").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject receiverBet, ParseException e) {
                                                if (e == null) {
                                                    homeScore = receiverBet.getNumber("homeScore").intValue();
                                                    awayScore = receiverBet.getNumber("awayScore").intValue();
                                                    homeScoreText.setText(receiverBet.getNumber("homeScore").toString());
                                                    awayScoreText.setText(receiverBet.getNumber("awayScore").toString());
                                                }
                                            }
                                        });
                                    }else {
                                        // A negative home score sets both fields to 0 and leaves
                                        // the labels unchanged; the away score is not checked on
                                        // its own here.
                                        if (game.getNumber("homeScore").intValue() < 0) {
                                        homeScore = 0;
                                        awayScore = 0;
                                        // set default
                                    } else {
                                        homeScore = game.getNumber("homeScore").intValue();
                                        homeScoreText.setText(game.getNumber("homeScore").toString());
                                        awayScore = game.getNumber("awayScore").intValue();
                                        awayScoreText.setText(game.getNumber("awayScore").toString());
                                    }
                                }

                                }
                            }
                        });
                    }


                }
            });
        }

    }


    @Override
    public void onClick(View v) {
        // Score and send taps count only while the bet is open.
        if(!isPlayed) {
            if (v == homeButton || v == homeScoreText) {
                // Each tap adds one with no upper limit; from 0, three taps on the home name or
                // score give 3.
                homeScore++;
                homeScoreText.setText(Integer.toString(homeScore));
            } else if (v == awayButton || v == awayScoreText) {
                awayScore++;
                awayScoreText.setText(Integer.toString(awayScore));
            } else if (v == vsButton || v == dateButton) {
                // Tapping "vs" or the date resets both scores to 0.
                awayScore = 0;
                homeScore = 0;
                homeScoreText.setText("0");
                awayScoreText.setText("0");
            } else if (v == sendButton) {
                // A null challenge means the "initial" path, so the prediction goes on to the
                // friend picker together with the match id.
                if(challenge==null){
                    Intent betIntent = new Intent(this, ChooseBrosActivity.class);
                    betIntent.putExtra("homeScore", homeScore);
                    betIntent.putExtra("awayScore", awayScore);
                    betIntent.putExtra("match", getIntent().getExtras().getString("match"));
                    startActivity(betIntent);
                }else{

                    // Answer path: the new Bet is saved first, then linked to the challenge as
                    // receiverBet with status "answered", and only after that save is the sender
                    // notified.
                    final ParseObject bet = new ParseObject("Bet");
                    bet.put("user", ParseUser.getCurrentUser());
                    bet.put("homeScore", homeScore);
                    bet.put("awayScore", awayScore);

                    bet.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e==null){
                                // The bet must be saved before the challenge points to it, which
                                // is why this runs inside the bet's save callback.
                                challenge.put("receiverBet", bet);
                                challenge.put("status", "answered");
                                challenge.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null){
                                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                            //Get the user from the Pointer column
                                            pushQuery.whereEqualTo("user", challenge.getParseUser("sender"));

                                            ParsePush push = new ParsePush();
                                            push.setQuery(pushQuery);
                                            push.setMessage(ParseUser.getCurrentUser().getUsername() + " has answered your bet!");
                                            push.sendInBackground(new SendCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                }
                                            });
                                            // Subscribes this device to a push channel named by
                                            // the game's objectId.
                                            ParsePush.subscribeInBackground(challenge.getParseObject("game").getObjectId());
                                        }
                                    }
                                });

                                // Opens MainActivity once the bet is saved, without waiting for
                                // the challenge save. Its callback still runs in the background.
                                Intent mainIntent = new Intent(PlaceBetActivity.this, MainActivity.class);
                                startActivity(mainIntent);
                            }else{
                                // The screen stays, with its score, so the user can send again.
                                Toast.makeText(PlaceBetActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
            }
        }
        // Runs whether or not the bet is open.
        if(v == scoreBoardButton){
            ParseUser bro;
            // Picks the other party of the challenge, whose objectId is passed to
            // ScoreBoardActivity as the "bro" extra.
            if(challenge.getParseUser("sender").equals(ParseUser.getCurrentUser())){
                bro = challenge.getParseUser("reciever");
            }else{
                bro = challenge.getParseUser("sender");
            }
            Intent scoreBoardIntent = new Intent(this, ScoreBoardActivity.class);
            scoreBoardIntent.putExtra("bro",bro.getObjectId());
            startActivity(scoreBoardIntent);
        }
    }
}
