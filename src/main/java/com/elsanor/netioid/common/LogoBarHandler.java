/*
 * Controls the logo bar of an activity: shows or hides the whole bar, fills its title and message
 * lines, and toggles the SSL icon. The constructor looks up every view once, so the activity's
 * content view must already be set and must contain logo_bar with its three children. The text
 * setters hide a line whose text is empty, so the bar never shows a blank row.
 */
package com.elsanor.netioid.common;

import android.app.Activity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsanor.netioid.R;

public class LogoBarHandler {

    /**
     * Duration in milliseconds shared by the fade animations.
     */
    private static final int ANIMATION_TIME = 300; // In ms
    
    private LinearLayout logoBar;
    private TextView titleText;
    private TextView messageText;
    private ImageView logoSsl;
    
    private Animation fadeIn;
    private Animation fadeOut;
    
    public LogoBarHandler(Activity activity) {
        logoBar = (LinearLayout)activity.findViewById(R.id.logo_bar);
        titleText = (TextView)logoBar.findViewById(R.id.logo_title_text);
        messageText = (TextView)logoBar.findViewById(R.id.logo_message_text);
        logoSsl = (ImageView)logoBar.findViewById(R.id.logo_ssl);
        
        fadeIn = new AlphaAnimation(0.0f , 1.0f);
        fadeOut = new AlphaAnimation(1.0f , 0.0f);
        fadeIn.setDuration(ANIMATION_TIME);     
        fadeOut.setDuration(ANIMATION_TIME);     
    }
    
    /**
     * Showing is instant; hiding sets the bar GONE first and, when animate is true, plays a fresh
     * 300 ms fade-out on it.
     */
    public synchronized void setBarState(boolean visible, boolean animate) {
    	if(visible) {
			logoBar.setVisibility(LinearLayout.VISIBLE);
		} else {
			logoBar.setVisibility(LinearLayout.GONE);
			if(animate) {
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f);
				fadeOut.setDuration(ANIMATION_TIME);     
		    	logoBar.startAnimation(fadeOut);    						
			}
		}
    }
    
    public void setTitle(String title) {
        titleText.setText(title);
        setVisibility(titleText, title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
        setVisibility(messageText, message);
    }
    
    public void setSslLogoVisibility(boolean show) {
    	if(show) {
    		logoSsl.setVisibility(ImageView.VISIBLE);
    	} else {
    		logoSsl.setVisibility(ImageView.GONE);
    	}
    }

    /**
     * Text must not be null, since equals is called on it; an empty string hides the view, so
     * setMessage("") removes the message row while setMessage("x") shows it.
     */
    private void setVisibility(TextView textView, String text) {
        if(text.equals("")) {
            textView.setVisibility(TextView.GONE);
        } else {
            textView.setVisibility(TextView.VISIBLE);
        }
    }

}
