/*
 * Shows a settings panel whose seek bar sets the panel background's opacity and prints the current
 * value as progress/max.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TouchViewSetting extends Activity {
    public int layoutId;
    public int seekBarId;
    public int textViewId;


    public LinearLayout configLayout;
    public SeekBar seekBar;
    public TextView tx_seekbar_val;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are looked up by name in the running package, and setContentView
        // must come before the findViewById calls.
        this.layoutId = this.getResources().getIdentifier("setting", "layout", this.getPackageName());
        this.seekBarId = this.getResources().getIdentifier("seekBar", "id", this.getPackageName());
        this.textViewId = this.getResources().getIdentifier("textView", "id", this.getPackageName());
        this.setContentView(this.layoutId);
        this.configLayout = this.findViewById(this.getResources().getIdentifier("setting", "id", this.getPackageName()));
        this.seekBar = this.findViewById(this.seekBarId);
        this.tx_seekbar_val = this.findViewById(this.textViewId);
        // Starts at 65, and the alpha of 165 below matches it: 65 × 255 / 100 = 165.75, truncated
        // to 165.
        this.seekBar.setProgress(65);
        // The "setting" view must have a background, or getBackground returns null here.
        this.configLayout.getBackground().setAlpha(165);
        this.tx_seekbar_val.setText(this.seekBar.getProgress() + "/" + this.seekBar.getMax());
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                tx_seekbar_val.setText(progress + "/" + seek.getMax());
                Drawable background = configLayout.getBackground();
                // Integer scaling that treats progress as a 0–100 range, for example 50 gives 127.
                // Values under 10 give less than 25, as 9 gives 22, and are raised to 25 so the
                // panel never becomes fully transparent.
                int alpha = progress * 255 / 100;
                if (alpha < 25) {
                    alpha = 25;
                }
                background.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Rewrites the same progress/max text when the user releases the thumb.
                tx_seekbar_val.setText(seek.getProgress() + "/" + seek.getMax());
            }
        });
    }
}
