/*
 * Runs a slide-to-act control: the user drags a thumb image across a track, and letting go near
 * the right end reports id to the action listener. onTouch runs a small IDDLE/DRAG state machine
 * that scrolls the thumb and fills the progress drawable. The inner SliderAnimator owns every
 * animation, the delayed hide and the blinking shown while an action is pending. A configurator
 * supplies images, texts and levels, and setEnabled and setDisabled switch between the live track
 * and a static icon.
 */
package com.elsanor.netioid.components.slider;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.components.StateIndicator;
import com.elsanor.netioid.netio.INetioActionListener;

public class Slider implements View.OnTouchListener
{
	/**
	 * IDDLE waits for a press on the thumb; DRAG follows the finger until it is lifted or the
	 * gesture is cancelled.
	 */
	private static enum ESliderState
	{
		IDDLE,DRAG,ACTION;
	}

    private final float       displayDensity;
	private final int         id;
	private ESliderState state;
	private INetioActionListener       callback;

    private FrameLayout sliderholder;
	private FrameLayout back;
	private FrameLayout fore;
	private ImageView   arrow;
	private TextView    hint;
	private ImageView   progress;
	private StateIndicator thumb;
    private StateIndicator thumb_fore;
    private ImageView   disabledIcon;

    /**
     * The hint strings are resolved once from the configurator; textLevel indexes this array, so
     * it must stay below the array's length.
     */
    private String[] slideText;
    private int      textLevel;

    /**
     * This is the level shown on the blinking overlay while an action is pending; it is 0 until
     * setEnabled sets it.
     */
    private int      blinkToLevel;
    /**
     * When true, the track is shown at once and kept, no fade-in runs, no delayed hide is posted,
     * and startAction and stopAction do nothing.
     */
    private boolean  allOff;

    private SliderAnimator animator;

    /**
     * Performs every visual transition; as a Runnable it is posted to the handler, so run() hides
     * the track DISPLAY_DELAY milliseconds after an unsuccessful slide.
     */
    private class SliderAnimator implements Runnable
    {
        private static final int DISPLAY_DELAY = 1000;

        private static final int FADE_DELAY   = 300;
        private static final int SLIDE_DELAY  = 300;
        private static final int BLINK_DELAY  = 350;
        private static final int WIGGLE_DELAY = 300;

        /**
         * This distance is in dp: multiplied by the density, 20 at density 2.0 gives an arrow
         * swing of 40 pixels.
         */
        private static final int WIGGLE_DISTANCE = 20;

        private Handler   handler;

        private Animation fadeIn;
        private Animation fadeOut;
        private Animation blink;
        private Animation wiggle;

        /**
         * sliding is true while the thumb's return animation runs; displayed keeps showSlider from
         * restarting; action marks a pending switch; immediateDisable records whether the last
         * release should hide the track once the slide ends.
         */
        private boolean sliding;
        private boolean displayed;
        private boolean action;
        private boolean immediateDisable;

        private SliderAnimator()
        {
            handler = new Handler();

            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(FADE_DELAY);

            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(FADE_DELAY);
            // When the fade-out ends, the arrow's wiggle is stopped and rewound, so the next
            // showSlider starts it from the beginning.
            fadeOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    arrow.clearAnimation();
                    wiggle.reset();
                }
            });

            blink = new AlphaAnimation(0, 1);
            blink.setRepeatCount(Animation.INFINITE);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setDuration(BLINK_DELAY);

            int distance = (int) (WIGGLE_DISTANCE * displayDensity);

            wiggle = new TranslateAnimation(-distance, 0, 0, 0);
            wiggle.setRepeatCount(Animation.INFINITE);
            wiggle.setRepeatMode(Animation.REVERSE);
            wiggle.setDuration(WIGGLE_DELAY);
        }

        /**
         * Shows the track and cancels any pending delayed hide, so a new press within
         * DISPLAY_DELAY keeps the track visible.
         */
        synchronized void enableSlider()
        {
            showSlider();
            handler.removeCallbacks(this);
        }

        synchronized void disableSlider(boolean immediate)
        {
            // fromPos is basePos minus the current scroll, that is, how far right of its start the
            // thumb now sits. Example: right 300 and drawable width 60 give basePos 120; a thumb
            // dragged to the right end has scroll -120, so fromPos is 240.
            int fromPos = (thumb.getRight() / 2 - thumb.getDrawable().getBounds().width() / 2) - thumb.getScrollX();
            int toPos = getBasePos();

            // The thumb jumps back to its start, and the translation then draws it from fromPos to
            // 0, so it appears to slide back.
            thumb.scrollTo(toPos, 0);

            TranslateAnimation transAnim = new TranslateAnimation(fromPos, 0, 0, 0);
            transAnim.setDuration(SLIDE_DELAY);
            transAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {/*do nothing*/}

                @Override
                public void onAnimationRepeat(Animation animation) {/*do nothing*/}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    sliding = false;
                    slideAnimationFinished();
                }
            });


            // Shrinks the progress fill toward its left edge; its level is zeroed only when the
            // shrink ends, so the fill does not vanish early.
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 1, 0, 0);
            scaleAnim.setDuration(SLIDE_DELAY);
            scaleAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {/*do nothing*/}

                @Override
                public void onAnimationRepeat(Animation animation) {/*do nothing*/}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    progress.getBackground().setLevel(0);
                }
            });

            // After a successful slide the arrow and hint disappear now and the track hides once
            // the slide ends; otherwise the track stays up and a hide is scheduled, replacing any
            // earlier one.
            if(!allOff)
            {
                if(immediate)
                {
                    arrow.setVisibility(View.INVISIBLE);
                    hint.setVisibility(View.INVISIBLE);
                    wiggle.reset();
                    arrow.clearAnimation();
                }
                else
                {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, DISPLAY_DELAY);
                }

                immediateDisable = immediate;
            }

            // This is set before the animations start; onTouch ignores a press that arrives while
            // it is true, and slideAnimationFinished clears it.
            sliding = true;

            progress.startAnimation(scaleAnim);
            thumb.startAnimation(transAnim);
        }

        /**
         * Marks a pending action and disables the thumb. If the thumb is still sliding back,
         * blinking waits for slideAnimationFinished, which checks action.
         */
        synchronized void startAction()
        {
            if(!allOff)
            {
                if(!action)
                {
                    if(!sliding)
                         startBlinking();

                    action = true;
                }

                thumb.setEnabled(false);
            }
        }

        /**
         * This undoes startAction only while an action is pending, so extra calls have no effect.
         */
        synchronized void stopAction()
        {
            if(!allOff)
            {
                if(action)
                {
                    stopBlinking();
                    thumb.setEnabled(true);

                    action = false;
                }
            }
        }

        /**
         * Returns to the hidden idle look whatever allOff is: it stops the blinking and the
         * pending action, clears the animations, hides the track parts and drops the scheduled
         * hide. stopAction runs before action is cleared, so it can still re-enable the thumb.
         */
        synchronized void resetPosition()
        {
            stopBlinking();

            stopAction();

            sliding = false;
            action = false;

            progress.getBackground().setLevel(0);
            progress.clearAnimation();
            thumb.clearAnimation();
            thumb_fore.clearAnimation();
            back.clearAnimation();
            fore.clearAnimation();
            arrow.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.INVISIBLE);
            back.setVisibility(View.INVISIBLE);
            fore.setVisibility(View.INVISIBLE);

            wiggle.reset();
            arrow.clearAnimation();

            handler.removeCallbacks(this);
            displayed = false;
        }

        /**
         * The displayed flag keeps repeated calls from restarting the wiggle or fade. The hint is
         * read from slideText[textLevel] at this moment, so a change to textLevel shows only on
         * the next display.
         */
        private void showSlider()
        {
            if(!displayed)
            {
                back.setVisibility(View.VISIBLE);
                fore.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.VISIBLE);
                hint.setVisibility(View.VISIBLE);

                if(!allOff)
                {
                    back.startAnimation(fadeIn);
                    fore.startAnimation(fadeIn);
                }
                arrow.startAnimation(wiggle);
                hint.setText(slideText[textLevel]);

                displayed = true;
            }
        }

        /**
         * The views are set invisible first and fadeOut then runs on them, so they still animate
         * out; the visibility of arrow and hint is left unchanged here.
         */
        private void hideSlider()
        {
            back.setVisibility(View.INVISIBLE);
            fore.setVisibility(View.INVISIBLE);

            back.startAnimation(fadeOut);
            fore.startAnimation(fadeOut);

            displayed = false;
        }

        /**
         * Runs when the return slide ends: it starts any blinking that startAction deferred, and
         * hides the track if the release was a successful slide.
         */
        private synchronized void slideAnimationFinished()
        {
            if(!allOff)
            {
                if(action)
                     startBlinking();

                if(immediateDisable)
                    hideSlider();
            }
        }

        private void startBlinking()
        {
            thumb_fore.setLevel(blinkToLevel);
            thumb_fore.setVisibility(View.VISIBLE);
            thumb_fore.startAnimation(blink);
        }

        private void stopBlinking()
        {
            blink.reset();
            thumb_fore.clearAnimation();
            thumb_fore.setVisibility(View.INVISIBLE);
        }

        @Override
        public void run()
        {
            hideSlider();
        }
    }

	/**
	 * root must hold every slider child view. The configurator is read here for the texts, images
	 * and the first textLevel, while blinkToLevel and the drawable levels come only from
	 * setEnabled.
	 */
	public Slider(View root, final int id, INetioActionListener actionListener, ISliderConfigurator sliderConfigurator, boolean allOff)
	{
        this.id = id;
        this.allOff = allOff;

        callback = actionListener;

        displayDensity = root.getResources().getDisplayMetrics().density;

        sliderholder = (FrameLayout) root.findViewById(R.id.slider_holder);

		back = (FrameLayout) root.findViewById(R.id.slider_background);
		fore = (FrameLayout) root.findViewById(R.id.slider_foreground);
		arrow = (ImageView) root.findViewById(R.id.slider_arrow);
		hint = (TextView) root.findViewById(R.id.slider_text);
		progress = (ImageView) root.findViewById(R.id.slider_progress);
		thumb = (StateIndicator) root.findViewById(R.id.power_button);
        thumb_fore = (StateIndicator) root.findViewById(R.id.power_button_foreground);
        disabledIcon = (ImageView) root.findViewById(R.id.disabled_icon);

        int[] textResIds = sliderConfigurator.getTextResourceIds();
        slideText = new String[textResIds.length];
        for(int i = 0; i < textResIds.length; i++)
            slideText[i] = root.getResources().getString(textResIds[i]);

        textLevel = sliderConfigurator.getTextLevel();

        disabledIcon.setImageResource(sliderConfigurator.getDisabledResourceId());

        thumb.setImageResource(sliderConfigurator.getEnabledResourceId());
        thumb_fore.setImageResource(sliderConfigurator.getEnabledResourceId());

		thumb.setOnTouchListener(this);

		// The scroll is deferred with post because getRight and the drawable bounds are known only
		// after layout; scrolling by basePos moves the centred image to the left end.
		thumb.post(new Runnable()
		{
			public void run()
			{
				thumb.scrollTo(getBasePos(), 0);
			}
		});

        thumb_fore.post(new Runnable()
        {
            public void run()
            {
                thumb_fore.scrollTo(getBasePos(), 0);
            }
        });

		animator = new SliderAnimator();

		state = ESliderState.IDDLE;

        // An allOff track is shown from the start, since no unsuccessful slide ever schedules it
        // to hide.
        if(allOff)
            animator.enableSlider();
	}

	public void startAction()
	{
		animator.startAction();
	}

	public void stopAction()
	{
        animator.stopAction();
	}

    /**
     * Shows the live track in place of the disabled icon and applies the configurator's levels; a
     * new textLevel reaches the hint only at the next showSlider.
     */
    public void setEnabled(ISliderConfigurator sliderConfigurator)
    {
        sliderholder.setVisibility(View.VISIBLE);
        disabledIcon.setVisibility(View.INVISIBLE);

        textLevel = sliderConfigurator.getTextLevel();
        blinkToLevel = sliderConfigurator.getBlinkToLevel();
        thumb.getDrawable().setLevel(sliderConfigurator.getEnabledDrawableLevel());
        thumb_fore.getDrawable().setLevel(sliderConfigurator.getEnabledDrawableLevel());
        // An allOff track is always shown, also after setDisabled hid it.
        if(allOff)
            animator.enableSlider();
    }

    /**
     * Replaces the track with the disabled icon. The cancel is sent first so that a drag in
     * progress returns onTouch to IDDLE, and resetPosition then clears the slide-back animation
     * that the cancel started.
     */
    public void setDisabled(ISliderConfigurator sliderConfigurator)
    {
        thumb.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0)); // dirty hack to cancel thumb touch
        animator.resetPosition();

        sliderholder.setVisibility(View.INVISIBLE);
        disabledIcon.setVisibility(View.VISIBLE);
        disabledIcon.getDrawable().setLevel(sliderConfigurator.getDisabledDrawableLevel());
    }

	/**
	 * Returns half the space beside the centred thumb image, which is the scroll that puts the
	 * image at the left end. Example: getRight 300 and drawable width 60 give 150 - 30 = 120.
	 */
	private int getBasePos()
	{
		final int width = thumb.getDrawable().getBounds().width();
		
		return thumb.getRight() / 2 - width / 2;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try { Thread.sleep(5); } catch (InterruptedException e) {}

		int action = event.getAction();
		// Masking removes the pointer index bits, so only the action code itself is compared
		// below.
		int actionCode = action & MotionEvent.ACTION_MASK;
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		boolean result = true;

		switch(state)
		{
		case IDDLE:

			switch(actionCode)
			{
			case MotionEvent.ACTION_DOWN:

				// A press counts only within one drawable width of the left edge, where the thumb
				// rests, and not while the thumb is still sliding back; otherwise false is
				// returned and the event is not consumed.
				if(x <= thumb.getDrawable().getBounds().width() && !animator.sliding)
				{
                    if(!allOff)
						animator.enableSlider();

					state = ESliderState.DRAG;
				}
				else
					result &= false;

				break;

			}

			break;

		case DRAG:

			switch(actionCode)
			{
			case MotionEvent.ACTION_MOVE:

				// Drawable levels run from 0 to 10000, so the fill follows the finger: x 150 on a
				// thumb 300 wide gives level 5000.
				float linearLevel = event.getX() / thumb.getRight() * 10000.0f;

				progress.getBackground().setLevel((int) linearLevel);

				int basePos = getBasePos();

				// This offset centres the image under the finger, clamped to plus or minus basePos
				// so it stays on the track. With right 300 and basePos 120, x 30 gives 120 (left
				// end), x 270 gives -120 (right end), and x 10 gives 140, which is clamped to 120.
				int scrollOffset = -x + thumb.getRight() / 2; 

				if(scrollOffset > basePos)
					scrollOffset = basePos;

				if(scrollOffset < -basePos)
					scrollOffset = -basePos;

                thumb.scrollTo(scrollOffset, 0);

				break;

			case MotionEvent.ACTION_UP:

				// Success needs a release within the last drawable width, for example x above 240
				// with right 300 and width 60. The listener is told first, then the thumb slides
				// back and the pending action starts.
				if(x > thumb.getRight() - thumb.getDrawable().getBounds().width())
				{
                    callback.onSwitchPortState(id);
                    animator.disableSlider(true);
					animator.startAction();
				}
				else
                    animator.disableSlider(false);

				state = ESliderState.IDDLE;

				break;

			// A cancel, including the one sent by setDisabled, slides the thumb back without
			// firing the action.
			case MotionEvent.ACTION_CANCEL:

                animator.disableSlider(false);

				state = ESliderState.IDDLE;

				break;

			}

			break;
		}

		// The result is true except for a rejected press in IDDLE; other events in IDDLE are still
		// consumed.
		return (result);
	}
}
