package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.calrato.android.slideshowbackend.model.Style;

import java.util.List;

/**
 * Adapter for displaying styles.
 *
 */
public class StyleAdapter extends ArrayAdapter<Style> {
	
	/**
	 * Layout resource kept for inflating new rows in getView.
	 */
	int resource;
	
	/**
	 * Create an instance of the StyleAdapter class.
	 * @param context the current context
	 * @param resource the resource ID for the layout used for each style view.
	 * @param objects the styles to display.
	 */
	public StyleAdapter(Context context, int resource, List<Style> objects) {
		super(context, resource, objects);
		this.resource = resource;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout styleView = null;
        final Style style = this.getItem(position);

        final String displayName = style.displayName;
        final String thumbnailUrl = style.imageFileName;      

        // A new row is inflated only when there is no convertView to reuse.
        if (convertView == null) {
            // inflate a new view
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // styleView is still null here, so the inflated layout root is returned without being
            // attached to a parent.
            styleView = (LinearLayout) inflater.inflate(this.resource, styleView, true);

        } else {
            // view already defined, reuse it
        	styleView = (LinearLayout) convertView;
        }

		return styleView;
	}
	

}
