/*
 * Stand-in for the colour picker dialog library, which no registry here serves: only what the
 * timetable views call.
 */
package com.pes.androidmaterialcolorpickerdialog;

import androidx.annotation.ColorInt;

public interface ColorPickerCallback {
    void onColorChosen(@ColorInt int color);
}
