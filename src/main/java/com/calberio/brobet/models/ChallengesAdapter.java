package com.calberio.brobet.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Home list rows: each challenge is a TextView naming the other user, the sender of a received
 * challenge or the reciever of a sent one.
 */
public class ChallengesAdapter extends ArrayAdapter<ParseObject> {

    public ChallengesAdapter(Context context, int resource, List<ParseObject> challenges) {
        super(context, resource, challenges);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView row = (TextView) super.getView(position, convertView, parent);
        ParseObject challenge = getItem(position);
        final ParseUser bro = challenge.getParseUser("sender").equals(ParseUser.getCurrentUser())
                ? challenge.getParseUser("reciever") : challenge.getParseUser("sender");
        row.setText("");
        // Rows are reused, so a late fetch only names the row that still shows this user.
        row.setTag(bro);
        // The pointer may not be loaded yet.
        bro.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null && row.getTag() == bro) {
                    row.setText(user.getUsername());
                }
            }
        });
        return row;
    }
}
