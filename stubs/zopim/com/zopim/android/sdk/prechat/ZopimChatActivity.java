package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Zopim chat SDK's chat screen, which no registry serves: it only shows that
 * the live chat would open here.
 */
public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Live chat stand-in: the Zopim chat SDK is not available in this build.");
        setContentView(text);
    }
}
