/*
 * Home screen showing the user's challenges, both received and sent. getBetsFromDB runs two
 * Challenge queries that append into one shared list, and refreshTable wraps that list in a
 * ChallengesAdapter. Tapping a row opens the bet screen in answer mode for that challenge. The
 * floating button starts a new bet via the league chooser, and the back button is consumed.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.software.shell.fab.ActionButton;
import com.calberio.brobet.models.ChallengesAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity implements View.OnClickListener{

    ActionButton startBetButton;
    ListView betsList;
    /**
     * Holds the current load's challenges; row i of the list is bets[i].
     */
    List<ParseObject> bets;
    Adapter betsAdapter;
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        startBetButton = (ActionButton) findViewById(R.id.startbet_button);
        startBetButton.setOnClickListener(this);
        startBetButton.playShowAnimation();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        betsList = (ListView) findViewById(R.id.betsListView);

        betsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent betIntent = new Intent(MainActivity.this, PlaceBetActivity.class);
                betIntent.putExtra("type", "answer");
                // The challenge is passed by object id; PlaceBetActivity receives "answer" mode
                // for it.
                betIntent.putExtra("challenge", bets.get(i).getObjectId());
                // Passes the row's displayed text as "bro", which assumes the row view from
                // ChallengesAdapter is a TextView.
                betIntent.putExtra("bro", ((TextView) view).getText());
                startActivity(betIntent);
            }
        });

        // First load; each query's callback refreshes the list and stops the spinner.
        getBetsFromDB();

        // Posted so the spinner starts after the layout is ready.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                }
        );

        swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getBetsFromDB();
                // Shows the just-cleared list at once and stops the spinner; rows return as the
                // queries answer.
                refreshTable();
            }
        });
    }

    private void refreshTable()
    {
        // Builds a new adapter over the current list on each call, so the second query's rows
        // appear when its callback runs.
        betsList.setAdapter(new ChallengesAdapter(this, android.R.layout.simple_list_item_1, bets));
        swipeRefresh.setRefreshing(false);
    }

    private void getBetsFromDB()
    {
        // Both queries append to this one list. Each result set is sorted by "date" descending,
        // but the two blocks are joined in arrival order, not merged by date. The callbacks hold
        // this load's list, so late answers to an earlier load never add to a newer one.
        bets = new ArrayList<>();
        final List<ParseObject> loadedBets = bets;
        ParseQuery<ParseObject> recievingChallengeQuery = ParseQuery.getQuery("Challenge");
        recievingChallengeQuery.whereEqualTo("reciever", ParseUser.getCurrentUser());
        recievingChallengeQuery.orderByDescending("date");
        recievingChallengeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if(e == null)
                {
                    // Received challenges are appended after whatever the sent query has already
                    // added.
                    loadedBets.addAll(list);
                    refreshTable();
                }
                else
                {
                    // On failure the message is shown, the spinner stops and this direction adds
                    // no rows.
                    System.out.print(e.getMessage());
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    refreshTable();
                }
            }
        });
        ParseQuery<ParseObject> outgoingChallengeQuery = ParseQuery.getQuery("Challenge");
        outgoingChallengeQuery.whereEqualTo("sender", ParseUser.getCurrentUser());
        outgoingChallengeQuery.orderByDescending("date");
        outgoingChallengeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if(e == null)
                {
                    loadedBets.addAll(list);
                    refreshTable();
                }
                else
                {
                    System.out.print(e.getMessage());
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    refreshTable();
                }
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action-items
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // Returning the default result keeps the inflated menu shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.print("HJK");
        switch (item.getItemId()) {
            case R.id.action_settings:
               // Settings is consumed here with no action; other items go to the default handling.
               return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty, so pressing back on this screen does nothing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        if(view == startBetButton)
        {
            // Starts the chooser from the base context rather than the activity.
            Intent chooseLeagueIntent = new Intent(getBaseContext(), ChooseLeagueActivity.class);
            startActivity(chooseLeagueIntent);

        }
    }
}
