/*
 * A frame layout with a light gray background that fades in as soon as it is constructed. After
 * hide() it fades out and then drops out of layout. The view listens to its own animations, and
 * only the end of the fade-out changes its visibility.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.videoslideshow.R;

public class VideoToolsView extends FrameLayout implements Animation.AnimationListener
{
	
	Animation fadeInAnimation, fadeOutAnimation;
	
	public VideoToolsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// ARGB color: alpha 0xf1 is almost opaque, and equal red, green and blue of 0xf1 give a
		// light gray.
		int color = 0xf1f1f1f1;
		PaintDrawable backgroundDrawable = new PaintDrawable();
		backgroundDrawable.getPaint().setColor(color);
		
		setBackgroundDrawable(backgroundDrawable);
		
		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.an_fade_in);
		fadeInAnimation.setAnimationListener(this);
		startAnimation(fadeInAnimation); //start fade in anim on creation
	}
	
	@Override
	public void onFinishInflate() 
	{
		super.onFinishInflate();
		// With footage disabled, the label switches to its photos-only text; the null check allows
		// layouts that lack this label.
		if(!FeatureConfig.isFootage_enabled())
		{
			TextView addPhotosAndVideo = (TextView)findViewById(R.id.add_photos_text_label);
			if(addPhotosAndVideo != null)addPhotosAndVideo.setText(getResources().getString(R.string.video_tools_add_photos));
		}
	}
	
	public void hide()
	{
		// Each hide() builds a new animation and stores it, so onAnimationEnd can tell the
		// fade-out from the fade-in by reference.
		fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.an_fade_out);
		fadeOutAnimation.setAnimationListener(this);
		startAnimation(fadeOutAnimation);
	}

	public void onAnimationEnd(Animation arg0) 
	{
		if(arg0 == fadeOutAnimation)
		{
			// GONE rather than INVISIBLE, so the view no longer takes up layout space.
			setVisibility(View.GONE);
		}
	}

	public void onAnimationRepeat(Animation arg0){}

	public void onAnimationStart(Animation arg0) {}

}
