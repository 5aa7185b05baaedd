/*
 * Lets the user edit one ImageVisual passed in the launching intent: it shows the image decoded
 * from its local file, its caption and a spotlight toggle, and offers rotate, delete and done
 * actions. Edits are held in the activity's own fields (caption text, spotlight,
 * cumulativeRotation) until Done copies any differences onto the model and writes it through
 * ORMHelper.imageVisualDao. Delete removes the row and asks the BackendManager service to cancel
 * that image's upload. The handlers read imageVisual, so they rely on onCreate having found an
 * ImageVisual extra.
 */
package com.calrato.android.videoslideshow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.util.EmojiExcludeFilter;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.workspace.ImageToggleButton;

import java.sql.SQLException;

public class ImageVisualEditingActivity extends SherlockActivity
{
    private ImageVisual imageVisual = null;
    private ImageView imageView = null;
    private EditText captionView = null;
    private ImageToggleButton spotlightButton = null;
    /**
     * Rotation in degrees for the displayed image, relative to the file on disk. onCreate's first
     * rotateImage call sets it to the model's stored rotation, and Done compares it against that
     * value.
     */
    private float cumulativeRotation = 0;
    /**
     * Pending spotlight value. It is copied from the model in onCreate, changed by the toggle
     * listener, and written back only by onClickedDone.
     */
    private boolean spotlight;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.image_visual_editor);
        imageView = (ImageView) (findViewById(R.id.image_visual));
        captionView = (EditText) findViewById(R.id.caption_display_field);
        spotlightButton = (ImageToggleButton) findViewById(R.id.spotlight_button);

        if (captionView != null)
        {
            captionView.setHorizontallyScrolling(false);
            captionView.setLines(3);
        }

        /* Intent Extra: kIMAGE_VISUAL */
        Intent intent = getIntent();
        if (intent != null)
        {
            Parcelable imageVisualObject = intent.getParcelableExtra("kIMAGE_VISUAL");
            // The instanceof test also rejects a missing extra. In that case no model is loaded
            // and no listeners are attached.
            if (imageVisualObject instanceof ImageVisual)
            {
                imageVisual = (ImageVisual) imageVisualObject;
                spotlight = imageVisual.spotlight;
                // cumulativeRotation starts at zero, so rotating by the stored degrees makes it
                // equal the model's value. This call also puts the image on screen for the first
                // time.
                rotateImage(imageVisual.rotationDegrees);

                this.setUpViewForEditing(this.getApplication().getApplicationContext());
                this.addListeners();
            }
        }
    }

    private void setUpViewForEditing(Context context)
    {
        if (imageVisual.caption != null)
        {
            captionView.setText(imageVisual.caption);
        }
        
        if(imageVisual.spotlight)
        {
            // Listeners are attached only after this method runs, so setting the toggle here does
            // not show the "featured" toast.
            spotlightButton.setChecked(true);
        }
    }

    private void addListeners()
    {
        captionView.setFilters(new InputFilter[]
        { new EmojiExcludeFilter() });

        captionView.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String caption = captionView.getText().toString();
                // Only one leading space is dropped per change. Because setText fires this watcher
                // again, "  a" becomes " a" and then "a".
                if ((caption.length() > 0) && (caption.charAt(0) == ' '))
                {
                    captionView.setText(caption.substring(1));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable e)
            {
            }
        });
        
        spotlightButton.setOnCheckedChangeListener(new ImageToggleButton.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(ImageToggleButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    spotlight = true;
                    // The toast appears only when the item is switched on. Switching it off just
                    // clears the flag.
                    Toast toast = Toast.makeText(getApplicationContext(), "Item featured in video", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else
                {
                    spotlight = false;
                }
            }
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Tracker.getInstance().trackActivity(this);
    }

    public void onClickedRotate(View view)
    {
        rotateImage(90);
    }

    /**
     * The file is decoded again on every call, and the total rotation is applied to that fresh
     * bitmap, so turns do not pile up on an already rotated copy. inSampleSize 2 halves each
     * dimension.
     */
    private void rotateImage(float degrees)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; // slightly faster to decode and uses half the memory
        options.inPurgeable = true;
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(imageVisual.localFullSizeUrl, options);

        cumulativeRotation += degrees;
        // Float remainder wraps a full turn: 270 + 90 = 360 becomes 0. Four taps from 0 give 90,
        // 180, 270, 0.
        cumulativeRotation %= 360; // Keep this rotation less than 360
        Matrix matrix = new Matrix();
        matrix.postRotate(cumulativeRotation);

        // If the file cannot be decoded, the rotation is still counted and saved on Done, but the
        // view keeps its old image.
        if (bitmap != null)
        {
            Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(rotatedImage);
        }
    }

    public void onClickedDelete(View view)
    {
        this.deleteImageVisual(imageVisual);
        this.finish();
    }

    public void onClickedDone(View view)
    {
        boolean changed = false;
        String newCaption = captionView.getText().toString().trim();
        // The trimmed text is compared with the stored caption. Text left empty after trimming is
        // passed as null, so a cleared caption becomes null, not "".
        if (!newCaption.equals(imageVisual.caption))
        {
            if (newCaption != null && newCaption.equals(""))
            {
                newCaption = null;
            }
            imageVisual.changeCaption(newCaption);
        }
        
        if(spotlight != imageVisual.spotlight)
        {
            imageVisual.spotlight = spotlight;
            changed = true;
        }
        
        // Both sides come from the same float arithmetic. A turn that wraps back to the starting
        // angle counts as no change.
        if (cumulativeRotation != imageVisual.rotationDegrees)
        {
            imageVisual.rotationDegrees = cumulativeRotation;
            changed = true;
        }

        if (changed)
        {
            try
            {
                // On failure the error is logged and the activity still closes.
                ORMHelper.imageVisualDao.update(imageVisual);
            }
            catch (SQLException e)
            {
                ANLog.err("Failed to update image: " + e.getMessage());
                e.printStackTrace();
            }
        }
        this.finish();
    }

    public void deleteImageVisual(ImageVisual imageVisual)
    {
        // The row is deleted first. The cancel request below reads the id from the in-memory
        // object.
        ORMHelper.imageVisualDao.delete(imageVisual);

        // And make sure that the upload is stopped if necessary
        Intent cancelUploadIntent = new Intent(this.getBaseContext().getApplicationContext(), BackendManager.class);
        // BackendManager is started as a service with this action and the image id, so it can stop
        // that image's upload.
        cancelUploadIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_IMAGE_UPLOAD");
        cancelUploadIntent.putExtra("kIMAGE_VISUAL_ID", imageVisual.id);
        this.getBaseContext().getApplicationContext().startService(cancelUploadIntent);
    }

}
