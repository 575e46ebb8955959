package com.ralvinix.zexemulator;

import android.content.Context;
import android.widget.ImageView;

/** The app logo (ic_launcher), drawn at the size the view is given. */
public final class LogoView extends ImageView {
    public LogoView(Context c) {
        super(c);
        setImageResource(R.drawable.ic_launcher);
    }
}
