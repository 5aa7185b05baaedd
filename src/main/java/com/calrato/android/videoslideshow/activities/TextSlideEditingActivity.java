package com.calrato.android.videoslideshow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.util.EmojiExcludeFilter;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;

import java.sql.SQLException;

/**
 * Activity for managing the text slide editing screen
 *
 */
public class TextSlideEditingActivity extends Activity
{
    public static final String TEXT_SLIDE_KEY = "com.calrato.android.TextSlide";
    public static final int DEFAULT_TEXT_SLIDE_ID = -1;
    
    // sets the character limits for the TextSlide
    public static final Integer HEADING_CHARACTER_LIMIT = 40;
    public static final Integer SUBHEADING_CHARACTER_LIMIT = 50;
    
    /**
     * Shared by both counter updates. Each update clears it before writing.
     */
    public StringBuilder builder = new StringBuilder();


    private EditText headingField;
    private EditText subheadingField;
    private TextView headingCharacterCount;
    private TextView subheadingCharacterCount;
    
    /**
     * Stays null unless an existing TextVisual was loaded. That null is what onClickedDone sends
     * back for a new slide.
     */
    private Integer visualId = null;
    
    // local reference to a TextVisual, to prepopulate the TextSlideEditingActivity with data if it has some
    private TextVisual textVisual;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_slide_editor);
		
		headingField = (EditText)findViewById(R.id.text_slide_heading);
		subheadingField = (EditText)findViewById(R.id.text_slide_subheading);
		
		headingCharacterCount = (TextView)findViewById(R.id.heading_character_count);
		subheadingCharacterCount = (TextView)findViewById(R.id.subheading_character_count);
		
		// initialize TextSlideEditingActivity for already-created TextVisual
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            // getInt returns 0 when the key is absent from the extras.
            int textVisualId = bundle.getInt(TEXT_SLIDE_KEY);
            try
            {
                textVisual = ORMHelper.textVisualDao.queryForId(textVisualId);
            }
            catch (SQLException se)
            {
                se.printStackTrace();
            }
            
            if (textVisual != null)
            {
                visualId = textVisualId;
                headingField.setText(textVisual.heading);
                subheadingField.setText(textVisual.subheading);
            }
        }
		
		addListeners();
        
		// update the TextViews to the current number of characters
        updateHeadingCharacterCount();
        updateSubheadingCharacterCount();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Tracking
        Tracker.getInstance().trackActivity(this);
    }

	/**
	 * Add text listeners for counting characters in EditTexts and handling users entering text that starts with spaces
	 */
	private void addListeners()
	{
		// setFilters replaces all existing input filters, so a length limit set in the layout
		// would no longer apply to this field.
		headingField.setFilters(new InputFilter[]{new EmojiExcludeFilter(), new InputFilter.LengthFilter(HEADING_CHARACTER_LIMIT)});
	    headingField.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable e)
            {
                updateHeadingCharacterCount();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Automatically trim any leading spaces
                String heading = headingField.getText().toString();
                // The setText call fires this watcher again, so each pass removes one leading
                // space until none remain. For example, "   a" becomes "a" after three nested
                // passes.
                if (heading.length() > 0 && heading.charAt(0) == ' ')
                {
                    headingField.setText(heading.substring(1));
                }
            }
        });
	    
	    subheadingField.setFilters(new InputFilter[]{new EmojiExcludeFilter(), new InputFilter.LengthFilter(SUBHEADING_CHARACTER_LIMIT)});
		subheadingField.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable e)
            {
                updateSubheadingCharacterCount();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Automatically trim any leading spaces
                String subheading = subheadingField.getText().toString();
                if (subheading.length() > 0 && subheading.charAt(0) == ' ')
                {
                    subheadingField.setText(subheading.substring(1));
                }
            }
        });
	}
	
	/**
	 * Updates the heading character count
	 */
	public void updateHeadingCharacterCount()
	{
        builder.delete(0, builder.length());
        builder.append(headingField.getText().toString().length());
        builder.append("/");
        builder.append(HEADING_CHARACTER_LIMIT);
        headingCharacterCount.setText(builder.toString());
	}
	
	/**
	 * Updates the subheading character count
	 */
	public void updateSubheadingCharacterCount()
	{
        builder.delete(0, builder.length());
        builder.append(subheadingField.getText().toString().length());
        builder.append("/");
        builder.append(SUBHEADING_CHARACTER_LIMIT);
        subheadingCharacterCount.setText(builder.toString());
	}
	
	/**
	 * Callback for clicking the Done button
	 * @param view Clicked view
	 */
	public void onClickedDone(View view)
	{
		Intent intent = getIntent();
		
		// Either field alone may hold text. Whitespace-only fields count as empty.
		if (isValid())
		{
	        // The values are returned trimmed, and the launching intent is reused as the result
	        // intent.
	        intent.putExtra("com.calrato.android.videoslideshow.BackendManager.heading", headingField.getText().toString().trim());
	        intent.putExtra("com.calrato.android.videoslideshow.BackendManager.subheading", subheadingField.getText().toString().trim());
	        intent.putExtra("com.calrato.android.videoslideshow.BackendManager.visualId", visualId);
	        
	        setResult(RESULT_OK, intent);
	        finish();	        
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), "Please enter some text", Toast.LENGTH_SHORT);
	    	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
	    }
	}
	
	/**
	 * Callback for clicking the Cancel button
	 * @param view Clicked view
	 */
	public void onClickedCancel(View view)
	{
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

    /**
     * Callback for clicking the Delete button
     * @param view Clicked view
     */
    public void onClickedDelete(View view)
    {
        // delete the text slide from the db
        if (textVisual != null)
        {
            // No result is set here, so the caller receives RESULT_CANCELED, the Android default.
            ORMHelper.textVisualDao.delete(textVisual);
        }
        
        // leave activity
        finish();
    }
	
	/**
	 * Determines if there is a valid result to send back 
	 */
	private boolean isValid()
	{
		
		return headingField.getText().toString().trim().length() > 0 || subheadingField.getText().toString().trim().length() > 0;
	}
     
}
