package com.lormeren.euchre.example;

import android.app.Activity;
import android.os.Bundle;

import com.lormeren.euchre.R;

/**
 * The game's screen: the containers the SDK puts banners and native ads in.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
    }
}
