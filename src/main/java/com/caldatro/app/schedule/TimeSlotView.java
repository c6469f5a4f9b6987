/*
 * Inflates a from/to time-slot layout into this LinearLayout and exposes setters for the two time
 * texts and click listeners for the two time areas and the remove button. The host supplies all
 * behaviour through those listeners.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.hws.workerapp.R;

public class TimeSlotView extends LinearLayout {

    private TextView fromText;
    private TextView toText;
    private LinearLayout fromLayout;
    private LinearLayout toLayout;
    private ImageButton removeButton;

    public TimeSlotView(Context context) {

        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly, so the findViewById
        // calls below find them.
        inflater.inflate( R.layout.time_slot_view_layout, this );

        this.fromLayout = findViewById( R.id.recurringHoursSlotFromLayout );
        this.fromText = findViewById( R.id.recurringHoursSlotFromText );
        this.toLayout = findViewById( R.id.recurringHoursSlotToLayout );
        this.toText = findViewById( R.id.recurringHoursSlotToText );
        this.removeButton = findViewById( R.id.recurringHoursSlotRemoveButton );

    }

    public void setFromLayoutOnClickListener( View.OnClickListener listener ) {

        fromLayout.setOnClickListener( listener );

    }

    public void setRemoveButtonOnClickListener( View.OnClickListener listener ) {

        // A null listener hides the button but keeps its space, because INVISIBLE is used rather
        // than GONE; any listener set earlier stays attached.
        if (listener == null)
            removeButton.setVisibility( INVISIBLE );
        else
            removeButton.setOnClickListener(listener);

    }

    public void setTextFrom( String text ) {

        fromText.setText( text );

    }

    public void setTextTo( String text ) {

        toText.setText( text );
    }

    public void setToLayoutOnClickListener( View.OnClickListener listener ) {

        toLayout.setOnClickListener( listener );
    }
}
