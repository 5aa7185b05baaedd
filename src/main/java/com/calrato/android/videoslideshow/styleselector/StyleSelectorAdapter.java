/*
 * Adapts the current user's styles to StyleListTile rows. The styles field is the same list object
 * handed to ArrayAdapter, so refresh clears and refills it in place, and callers must then call
 * notifyDataSetChanged. getView reuses tiles and shows a black cover on a reused tile that now
 * shows a different style, until that tile's own cover load finishes. selected holds the single
 * checked position, or -1, and is written by StyleSelectionActivity.
 */
package com.calrato.android.videoslideshow.styleselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StyleSelectorAdapter extends ArrayAdapter<Style>
{
    
    /**
     * -1 means no style is selected; getView compares each position against this value.
     */
    public int selected = -1;
    
    public List<Style> styles;

    public LayoutInflater inflater;
    

    public StyleSelectorAdapter(Context context, int textViewResourceId, ArrayList<Style> items)
    {
        super(context, textViewResourceId, items);

        // The list is shared with ArrayAdapter, so later changes made through styles are also
        // changes to the adapter's data.
        styles = items;
        
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isValidConvertView = true;

        if (convertView == null)
        {
            isValidConvertView = false;
            convertView = inflater.inflate(R.layout.style_list_tile, null);
        }

        final Style s = styles.get(position);

        StyleListTile slt = (StyleListTile)convertView;
        // The black cover applies only to a reused tile whose style differs; a new tile keeps the
        // layout's image, and a tile with the same style keeps its loaded cover.
        if (isValidConvertView && (slt.mStyle == null || !slt.mStyle.equals(s)))
        {
            slt.getCoverImageView().setImageResource(R.drawable.black_cover_image);
        }

        // The parent's width is passed on as the width for the cover load.
        slt.setupTile(getContext(), s, (position == selected), position, parent.getWidth());

                
        return slt;
    }

    public Bitmap getAndroidBitmap(String pDrawableName)
    {
        // loads the drawable with the specified name as a bitmap
        int resourceId = getContext().getResources().
            getIdentifier(pDrawableName, "drawable","com.calrato.android.videoslideshow");
        // getIdentifier returns 0 when no drawable of that name exists in the package, so null is
        // returned in that case.
        if (resourceId == 0)
        {
            return null;
        }


        InputStream inputStream = getContext().getResources().openRawResource(resourceId);
        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
        return bmp;
    }

    @Override
    public int getCount()
    {
        // The count comes from styles, the same list the rows are read from.
        return styles.size();
    }

    /*
     * Deletes everything and reloads the styles available to the current user.
     */
    public void refresh()
    {
        // After this clear and reload the list may be empty if the current user has no styles;
        // selected is left unchanged.
        styles.clear();
        User currUser = ORMHelper.userDao.getCurrentUser();
        styles.addAll(ORMHelper.styleDao.getStylesForUser(currUser));
        ANLog.info( "Video list now contains " + styles.size() + " videos." );
    }

}
