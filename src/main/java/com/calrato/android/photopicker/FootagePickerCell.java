package com.calrato.android.photopicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class FootagePickerCell extends MediaPickerCell {
    
    TextView mCellDuration = null;
    
    public FootagePickerCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean changeDataForCell(Object obj) {
        if (! (obj instanceof UserMediaInfo)){
            return false;
        }

        if (mCellDuration == null) {
            mCellDuration = (TextView) findViewById(R.id.media_duration);
        }

        // Set footage duration
        int durationInSeconds = (((UserMediaInfo) obj).getDuration()) / 1000;
        // Zero whole seconds, which includes anything under 1000 ms, hides the label.
        if (durationInSeconds != 0) {
            int secs = durationInSeconds % 60;
            // Hours are dropped. For example, 3725 s gives 2 minutes and 5 seconds, shown as
            // "02:05".
            int minutes = durationInSeconds % 3600 / 60;
            // Locale.US keeps the digits ASCII whatever the device locale.
            String formattedDuration = String.format(Locale.US, "%02d:%02d", minutes, secs);
            mCellDuration.setText(formattedDuration);
            mCellDuration.setVisibility(View.VISIBLE);
        }
        else {
            // Hide the text view, so we don't see outdated data.
            mCellDuration.setVisibility(View.GONE);
        }

        // The superclass stores the info and shows the placeholder. Its result is this method's
        // result.
        return super.changeDataForCell(obj);
    }

    /**
     * Get the identifier we can use in other PhotoPickerCell objects to convert (reuse) this view
     * 
     * @return - a converison identifier
     */
    @Override
    public String getConvertIdentifier() {
        return MediaPickerCell.CONVERT_IDENTIFIER;
    }
}
