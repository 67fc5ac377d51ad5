package com.example.anypass_sdk;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that TicketEventAdapter adds for each extra ticket of a group.
 */
public class MyTextViewCenter extends AppCompatTextView {

    public MyTextViewCenter(Context context) {
        super(context);
    }

    public MyTextViewCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextViewCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
