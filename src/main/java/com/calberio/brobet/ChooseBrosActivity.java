/*
 * Lets the user pick friends to challenge on a match, then saves a bet and sends them challenges.
 * onCreate wires row taps and pull-to-refresh, then getBrosFromDB runs two Friendship queries.
 * Each fetched friend appends to three parallel lists (names, user objects, selection flags), and
 * refreshTable rebuilds the list from the names. Tapping the send button reads the match and
 * scores from the launching intent and saves a Bet. Only after that save succeeds does it save one
 * Challenge per selected friend, and for each saved challenge it pushes a notification to that
 * friend.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.software.shell.fab.ActionButton;

import java.util.ArrayList;
import java.util.List;

public class ChooseBrosActivity extends ActionBarActivity implements View.OnClickListener {

    ListView brosList;
    /**
     * Display names; index i here, in brosObjects and in selectedBros always refers to the same
     * friend, because every add appends to all three together.
     */
    List<String> bros;
    List<ParseObject> brosObjects;
    ActionButton sendbetsButton;
    /**
     * Selection flag per row, toggled by taps and read by onClick to decide who gets a challenge.
     */
    List<Boolean> selectedBros;
    SwipeRefreshLayout swipeRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choosebros_activity);


        brosList = (ListView) findViewById(R.id.brosListView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        sendbetsButton = (ActionButton) findViewById(R.id.sendBetsButton);
        // Starts hidden; the first row tap shows it.
        sendbetsButton.hide();
        sendbetsButton.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The tapped position i indexes selectedBros directly, since the adapter is built from
        // bros in the same order. Example: tapping row 2 twice sets selectedBros[2] to true and
        // then back to false.
        brosList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Shown on every tap; the deselect branch below hides it again once no flag is
                // true.
                sendbetsButton.show();
                if(selectedBros.get(i))
                {
                    selectedBros.set(i, false);
                    ((TextView) view).setTextColor(Color.BLACK);
                    // Hides only when this was the last selected friend, e.g. flags [false, false]
                    // after deselecting row 1.
                    if(!selectedBros.contains(true))
                    {
                        sendbetsButton.setHideAnimation(ActionButton.Animations.ROLL_TO_RIGHT);
                        sendbetsButton.hide();
                    }
                }
                else
                {
                    selectedBros.set(i, true);
                    ((TextView) view).setTextColor(Color.BLUE);
                }
            }
        });
        // Initial load; its callbacks fill the list and stop the spinner.
        getBrosFromDB();

        // Posted so the spinner starts after the layout is ready.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The reload replaces the lists, so the immediate refreshTable shows an empty list
                // and stops the spinner. Rows then reappear as each friend's fetch completes.
                getBrosFromDB();
                refreshTable();
            }
        });

    }

    /**
     * Builds a new adapter over the current bros list on each call. Because it runs after every
     * fetched friend, the list grows one row at a time.
     */
    public void refreshTable()
    {
        brosList.setAdapter(new ArrayAdapter<String> (  this,
                android.R.layout.simple_list_item_1,
                bros ));
        swipeRefresh.setRefreshing(false);
    }


    /**
     * Replaces all three lists, so earlier selections are dropped and the send button hides. One
     * query matches the user as "sender", the other as "reciever". The callbacks hold this load's
     * lists, so late answers to an earlier load never add to a newer one.
     */
    private void getBrosFromDB()
    {
        bros = new ArrayList<>();
        brosObjects = new ArrayList<>();
        selectedBros = new ArrayList<>();
        final List<String> loadedBros = bros;
        final List<ParseObject> loadedBrosObjects = brosObjects;
        final List<Boolean> loadedSelectedBros = selectedBros;
        sendbetsButton.hide();

        // The try covers only setting up and starting the query; failures of the background query
        // arrive as e in the callback instead.
        try{
            ParseQuery<ParseObject> senderFriendshipQuery = ParseQuery.getQuery("Friendship");
            senderFriendshipQuery.whereEqualTo("sender", ParseUser.getCurrentUser());
            senderFriendshipQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseBros, ParseException e) {
                    if (e == null)
                    {
                        for (ParseObject bro : parseBros)
                        {
                            // The friend is the other side of the Friendship: here the user is
                            // "sender", so the friend is "reciever".
                            ParseObject parseBro = bro.getParseObject("reciever");
                            // Each friend is fetched so that "username" is available. The fetches
                            // finish independently, so rows appear in completion order, not query
                            // order.
                            parseBro.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    // A friend whose user can't be fetched is left out.
                                    if (e == null)
                                    {
                                        // These three adds must stay together to keep the parallel
                                        // lists the same length and aligned.
                                        loadedBros.add(parseObject.getString("username"));
                                        loadedBrosObjects.add(parseObject);
                                        loadedSelectedBros.add(false);
                                        refreshTable();
                                    }
                                }
                            });

                        }
                    }
                    else
                    {
                        // On failure the message is shown and this direction adds no rows.
                        System.out.print(e.getMessage());
                        Toast.makeText(ChooseBrosActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // Stops the spinner, also when this direction has no friends or failed.
                    refreshTable();
                }
            });
        }
        catch(Exception e)
        {

        }
        try
        {
            // Mirror of the query above, for friendships in which the user is "reciever".
            ParseQuery<ParseObject> receiverFriendshipQuery = ParseQuery.getQuery("Friendship");
            receiverFriendshipQuery.whereEqualTo("reciever", ParseUser.getCurrentUser());
            receiverFriendshipQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseBros, ParseException e) {
                    if (e == null)
                    {
                        for (ParseObject bro : parseBros)
                        {
                            // Here the user is "reciever", so the friend is "sender".
                            ParseObject senderBro = bro.getParseObject("sender");
                            senderBro.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    if (e == null)
                                    {
                                        loadedBros.add(parseObject.getString("username"));
                                        loadedBrosObjects.add(parseObject);
                                        loadedSelectedBros.add(false);
                                        refreshTable();
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        System.out.print(e.getMessage());
                        Toast.makeText(ChooseBrosActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    refreshTable();
                }
            });
        }
        catch(Exception e)
        {

        }

    }

    @Override
    public void onClick(View view) {
        if (view == sendbetsButton)
        {
            // Match id and scores come from the intent that started this screen; missing scores
            // default to 0.
            final String matchId = getIntent().getStringExtra("match");
            final int homeScore  = getIntent().getIntExtra("homeScore", 0);
            final int awayScore  = getIntent().getIntExtra("awayScore", 0);

            final ParseObject bet = new ParseObject("Bet");
            bet.put("user", ParseUser.getCurrentUser());
            // A pointer to the Game with this id, used by the bet and by every challenge, without
            // loading the game.
            final ParseObject game = ParseObject.createWithoutData("Game", matchId);

            bet.put("game", game);
            bet.put("homeScore", homeScore);
            bet.put("awayScore", awayScore);
            // The bet is saved first so each challenge can point to it as "senderBet".
            bet.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null)
                    {
                        // i walks selectedBros alongside brosObjects. It advances for every entry,
                        // selected or not; e.g. flags [false, true, true] produce challenges to
                        // brosObjects[1] and brosObjects[2].
                        int i = 0;
                        for(boolean isSelected : selectedBros)
                        {
                            if(isSelected)
                            {
                                final ParseObject receiver = brosObjects.get(i);
                                final ParseObject challenge = new ParseObject("Challenge");
                                challenge.put("sender", ParseUser.getCurrentUser());
                                challenge.put("reciever", receiver);
                                // New challenges start as "unread".
                                challenge.put("status", "unread");
                                challenge.put("game", game);
                                challenge.put("senderBet", bet);
                                challenge.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e == null)
                                        {
                                            // Targets installations whose "user" field equals the
                                            // challenged friend.
                                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                            pushQuery.whereEqualTo("user", receiver);
                                            ParsePush push = new ParsePush();
                                            push.setQuery(pushQuery);
                                            push.setMessage(ParseUser.getCurrentUser().getUsername() + " has challenged you!");
                                            // The send result is not acted on.
                                            push.sendInBackground(new SendCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                }
                                            });
                                            // Subscribes this device to a push channel named after
                                            // the game's object id; this runs once per challenge
                                            // saved.
                                            ParsePush.subscribeInBackground(game.getObjectId());
                                        }
                                    }
                                });
                            }
                            i++;
                        }
                        // Runs once the bet is saved, without waiting for the challenge or push
                        // saves to finish.
                        Intent mainIntent = new Intent(ChooseBrosActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                    }
                    else
                    {
                        // The screen stays, with its selections, so the user can send again.
                        Toast.makeText(ChooseBrosActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
