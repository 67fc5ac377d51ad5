package com.example.anypass_sdk;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that TicketEventAdapter adds for each extra ticket of a group.
 */
public class MyTextViewCenter extends AppCompatTextView {

    public MyTextViewCenter(Context context) {
        super(context);
    }
}
