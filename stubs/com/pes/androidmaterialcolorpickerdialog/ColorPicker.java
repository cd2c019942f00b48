/*
 * Stand-in for the colour picker dialog library, which no registry here serves: only what the
 * timetable views call. A plain dialog built in code: red, green and blue bars, a preview and a
 * button that hands the opaque colour to the callback.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {

    private final SeekBar[] bars = new SeekBar[3];
    private final View apercu;
    private ColorPickerCallback callback;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        apercu = new View(activity);
        layout.addView(apercu, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        int[] valeurs = {red, green, blue};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].setProgress(valeurs[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    apercu.setBackgroundColor(couleur());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        apercu.setBackgroundColor(couleur());
        Button choisir = new Button(activity);
        choisir.setText("Choisir");
        choisir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onColorChosen(couleur());
                }
            }
        });
        layout.addView(choisir);
        setContentView(layout);
    }

    private int couleur() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
