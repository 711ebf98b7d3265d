/*
 * Lists upcoming games of one league and opens the bet screen for the tapped game. onCreate reads
 * the league position from the intent, uses it for the title, and loads games via
 * getMatchesFromDB. The load fills two parallel lists: row labels and Game objects. refreshTable
 * shows the labels, and a tap maps its row back to the Game by the same index.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ChooseMatchActivity extends ActionBarActivity {

    ListView matchList;
    List<String> matches;
    /**
     * Game objects in the same order as the labels in matches, so index i of both is the same
     * game.
     */
    List<ParseObject> matchesObject;
    SwipeRefreshLayout swipeRefresh;
    String[] leagueCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_match_activity);

        // Indexed by the league position from ChooseLeagueActivity: leagueCodes[i] is the code
        // stored in "league" for the i-th entry of R.array.leagues. It has eight entries, so a
        // position of 8 or more would fail in getMatchesFromDB.
        leagueCodes = new String[]{"BO", "PL", "TL", "LL", "BL", "SA", "L1", "CL"};

        matchList= (ListView) findViewById(R.id.matchList);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        // Requires the intent to carry extras; the default of 0 applies only when "leagueId"
        // itself is absent.
        int leagueId = getIntent().getExtras().getInt("leagueId");
        String[] leagues = getResources().getStringArray(R.array.leagues);
        String league = leagues[leagueId];
        getSupportActionBar().setTitle(league);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent betIntent = new Intent(ChooseMatchActivity.this, PlaceBetActivity.class);
                betIntent.putExtra("type", "initial");
                // Passes only the Game's object id; the row position works as an index because
                // labels and objects are appended together.
                betIntent.putExtra("match", matchesObject.get(i).getObjectId());
                startActivity(betIntent);
            }
        });
        getMatchesFromDB();

        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The reload resets the lists, so this refreshTable shows an empty list until the
                // query answers.
                getMatchesFromDB();
                refreshTable();
            }
        });
    }

    private void refreshTable()
    {
        matchList.setAdapter(new ArrayAdapter<String> (  this,
                android.R.layout.simple_list_item_1,
                matches ));
        swipeRefresh.setRefreshing(false);
    }

    private void getMatchesFromDB()
    {
        // Fresh lists on every load, held by its callback, so a refresh never duplicates games,
        // even when an earlier load answers late.
        matches = new ArrayList<>();
        matchesObject = new ArrayList<>();
        final List<String> loadedMatches = matches;
        final List<ParseObject> loadedMatchesObject = matchesObject;

        ParseQuery<ParseObject> gamesQuery = ParseQuery.getQuery("Game");
        gamesQuery.whereEqualTo("league", leagueCodes[getIntent().getExtras().getInt("leagueId")]);
        // Only games whose status is "TIMED" are listed.
        gamesQuery.whereEqualTo("status", "TIMED");
        gamesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> games, ParseException e) {
                if(e == null)
                {
                    for(ParseObject game : games)
                    {
                        // Label format is home team, " vs ", away team.
                        loadedMatches.add(game.getString("homeTeam") + " vs " + game.getString("awayTeam"));
                        loadedMatchesObject.add(game);
                    }
                    refreshTable();
                }
                else
                {
                    // On failure the message is shown, the spinner stops and the list stays empty.
                    System.out.print(e.getMessage());
                    Toast.makeText(ChooseMatchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    refreshTable();
                }
            }
        });
    }

}
