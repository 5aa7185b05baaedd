/*
 * Shows one style in a list row: its cover image, title, play button and a check mark for the
 * selected row. The adapter calls setupTile on every bind. It always refreshes the title and
 * selection state, but starts an asynchronous LoadStyleCoverTask only when the style differs from
 * the last one bound, first invalidating any earlier task. The load callbacks apply a result only
 * if its style still equals mStyle, so a recycled row never shows a cover that belongs to another
 * style. Child views are found lazily with findViewById and cached in the m-prefixed fields.
 */
package com.calrato.android.videoslideshow.styleselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.util.LoadStyleCoverTask;
import com.calrato.android.videoslideshow.R;

public class StyleListTile extends FrameLayout implements LoadStyleCoverTask.StyleCoverLoadListener
{
    /**
     * Stays -1 until setupTile runs; StyleSelectionActivity.selectStyle ignores tiles with a
     * negative position.
     */
    public int mPosition = -1;
    public boolean selected = false;

    protected Style mStyle = null;

    protected ImageView mCoverImageView = null;
    protected TextView mTitleView = null;
    protected Button mPlayButton = null;
    public ImageView mCellCheckView = null;

    protected LoadStyleCoverTask mTask = null;

    public StyleListTile(Context context, AttributeSet attrs)
    {
        super(context, attrs);		
        // FrameLayout, as a ViewGroup, skips onDraw by default; clearing this flag makes onDraw
        // run, so the check overlay is re-laid out on every draw.
        setWillNotDraw(false);
    }

    /*
     *  Configures this StyleListTile instance with the provided style and, if the style
     *  changed, starts loading its cover image.
     */
    public void setupTile(Context c, Style style, boolean inSelected, int position, float width)
    {
        mPosition = position;
        boolean styleChanged = true;

        // On the first bind mStyle is null, so a cover load always starts then.
        if (mStyle != null && mStyle.equals(style))
        {
            // The style hasn't changed. The code below isn't necessary in that case.
            styleChanged = false;
        }

        mStyle = style;
        setCellSelectedState(inSelected);
        // The title and selection are updated even when the style is unchanged, because the
        // adapter rebinds the same tile at different positions and selection states.
        getTitleView().setText(style.displayName);

        if (styleChanged)
        {
            if (mTask != null)
            {
                // The earlier task is invalidated so that its result goes unused; onImageLoaded
                // also ignores results whose style no longer matches.
                mTask.invalidateTask();
            }

            // width comes from the adapter's parent width.
            mTask = new LoadStyleCoverTask(c, getResources(), this, mStyle, width);
            mTask.execute();
        }
    }

    public void setCellSelectedState(boolean inSelected)
    {
        // The play button's tag holds the row position; StyleSelectionActivity.playVideo uses it
        // as an index into the adapter's styles, so it must be updated each time the tile is
        // rebound.
        getPlayButton().setTag(Integer.valueOf(mPosition));

        selected = inSelected;

        if (inSelected)
        {
            getCellCheckView().setVisibility(View.VISIBLE);
        }
        else
        {
            getCellCheckView().setVisibility(View.INVISIBLE);
        }

        getCellCheckView().layout(0, 0, getWidth(), getHeight());
        // Keeps the title drawn above the check overlay.
        getTitleView().bringToFront();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        View cellCheckView = getCellCheckView();
        if (cellCheckView != null)
        {
            // Before the tile has been laid out, getWidth and getHeight are 0, so the check
            // overlay is stretched again on each draw to cover the tile's real size.
            cellCheckView.layout(0, 0, getWidth(), getHeight());
        }

        super.onDraw(canvas);
    }

    public int getPosition()
    {
        return mPosition;
    }

    /////////////////////////////////////////////////////
    ///// View setters and getters
    /////////////////////////////////////////////////////

    public ImageView getCoverImageView()
    {
        if (mCoverImageView == null)
        {
            mCoverImageView = (ImageView)findViewById(R.id.style_list_tile_cover_image);
        }
        return mCoverImageView;
    }

    public TextView getTitleView()
    {
        if (mTitleView == null)
        {
            mTitleView = (TextView)findViewById(R.id.style_list_tile_name);
        }
        return mTitleView;
    }

    public ImageView getCellCheckView()
    {
        if (mCellCheckView == null)
        {
            mCellCheckView = (ImageView)findViewById(R.id.style_cell_check);
            mCellCheckView.layout(0, 0, getWidth(), getHeight());
        }
        return mCellCheckView;
    }

    public Button getPlayButton()
    {
        if (mPlayButton == null)
        {
            mPlayButton = (Button)findViewById(R.id.style_list_play_button);
        }
        return mPlayButton;
    }

    /////////////////////////////////////////////////////
    ///// StyleCoverLoadListener methods
    /////////////////////////////////////////////////////
    @Override
    public void onImageLoaded(Style style, Bitmap bmp)
    {
        // Drops results for a style the tile no longer shows; if a row is rebound from style A to
        // B, a late A cover is ignored.
        if (style != null && style.equals(mStyle))
        {
            getCoverImageView().setImageBitmap(bmp);
            invalidate();
            displayFadeInAnimation();
        }
    }

    @Override
    public void onImageLoadFailed(Style style)
    {
        if (style != null && style.equals(mStyle))
        {
            // On failure the placeholder cover is shown, and it fades in the same way as a loaded
            // cover.
            getCoverImageView().setImageResource(R.drawable.no_cover_image);
            displayFadeInAnimation();
        }
    }

    public void displayFadeInAnimation()
    {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.an_fade_in);
        getCoverImageView().startAnimation(fadeInAnimation);
    }
}
