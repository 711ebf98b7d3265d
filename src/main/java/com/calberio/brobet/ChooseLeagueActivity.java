/*
 * Lists the league names from the leagues string array; tapping one opens the match chooser and
 * passes the tapped position.
 */
package com.calberio.brobet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ChooseLeagueActivity extends ActionBarActivity {

    ListView leaguesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_league_activity);


        leaguesView = (ListView) findViewById(R.id.leagesList);
        String[] leagues = getResources().getStringArray(R.array.leagues);

        leaguesView.setAdapter(new ArrayAdapter<String> (  this,
                                                    android.R.layout.simple_list_item_1,
                                                    leagues ));
        leaguesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent matchIntent = new Intent(ChooseLeagueActivity.this, ChooseMatchActivity.class);
                // The position is the only league identifier passed on. ChooseMatchActivity uses
                // it to index both this same array and its own code table, so their orders must
                // match.
                matchIntent.putExtra("leagueId", i);
                startActivity(matchIntent);
            }
        });
    }

}
