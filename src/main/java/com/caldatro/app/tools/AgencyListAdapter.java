/*
 * Feeds AgencyConsent items into a list and shows each one's name in a row built from the layout
 * given to the constructor. getView reuses a recycled row when the list supplies one and inflates
 * a new row only when it does not.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldatro.app.model.AgencyConsent;
import com.caldatro.hws.workerapp.R;

import java.util.List;

public class AgencyListAdapter extends ArrayAdapter<AgencyConsent> {
    private int layoutResId;

    public AgencyListAdapter(Context context, int layoutResId, List<AgencyConsent> agenciesList) {
        super(context, layoutResId, agenciesList);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only when no recycled row is passed in lets rows be reused while scrolling; a
        // reused row keeps its previous text unless it is overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        }

        final AgencyConsent agency = getItem(position);

        if (agency != null) {
            TextView agencyName = (TextView)convertView.findViewById(R.id.agencyName);

            // Skipped when the row layout has no agencyName view, which leaves the row as it was.
            if (agencyName != null) {
                agencyName.setText(agency.getName());
            }
        }

        return convertView;
    }
}
