/*
 * A button that clicks once on release and, while held, keeps clicking: the first repeat comes
 * after INITIAL_MS, then one every REPEAT_MS. The touch listener posts a self-rescheduling
 * runnable on the view, and removes it on release, cancel or disable. Each release also adds to a
 * decaying count of recent taps. When taps come fast enough, the linked game activity shows a hint
 * to hold instead, spaced by a static last-hint time.
 */
package net.welnetra.arimaa.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import net.welnetra.arimaa.ui.GameActivity;

public class HoldRepeatButton extends Button {
	private static final double TIP_DELAY = 6000;
	/**
	 * Static, in seconds, and shared by every instance; init resets it to the far past, so
	 * constructing any button lets the hint show again.
	 */
	private static double lastTipTime;

	private static final long INITIAL_MS = 500;
	private static final long REPEAT_MS = 55;
	/**
	 * The threshold is measured in the decayed tap count; the half-life and its delay are in
	 * seconds.
	 */
	private static final double UPS_EWMA_THRESHOLD = 15;
	private static final double UPS_EWMA_HALFLIFE_DELAY = 0.25;
	private static final double UPS_EWMA_HALFLIFE = 2.5;

	private double lastUpTime;
	private double upEwma;

	private GameActivity activity;
	public void setGameActivity(GameActivity g) { activity = g; }

    /**
     * Reschedules itself, so clicks continue until a callback removal on release, cancel or disable.
     */
    private Runnable repeatRunnable = new Runnable() {
       public void run() {
    	   performClick();
    	   postDelayed(repeatRunnable, REPEAT_MS);
       }
    };
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	if(!enabled) {
        	this.removeCallbacks(repeatRunnable);
    		this.setPressed(false);
    	}
    }
    
    public HoldRepeatButton(Context context) {
        super(context);
        init();
    }

    public HoldRepeatButton(Context context, AttributeSet attrset) {
        super(context, attrset);
        init();
    }

    public HoldRepeatButton(Context context, AttributeSet attrset, int defStyle) {
        super(context, attrset, defStyle);
        init();
    }
    
    private void init() {
    	// Times are kept as seconds in doubles, which is the unit the decay constants use.
    	lastUpTime = System.currentTimeMillis() / 1000.0;
    	lastTipTime = System.currentTimeMillis() / 1000.0 - 1e7;
    	upEwma = 0;
        setOnTouchListener(new OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
               if(event.getAction() == MotionEvent.ACTION_DOWN) {
            	   // Clearing first keeps a second DOWN from leaving two repeat chains pending.
            	   HoldRepeatButton.this.removeCallbacks(repeatRunnable);
            	   HoldRepeatButton.this.setPressed(true);
                   postDelayed(repeatRunnable, INITIAL_MS);
               }
               else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            	   // A press taken over by the system or a scrolling parent ends without a click.
            	   HoldRepeatButton.this.removeCallbacks(repeatRunnable);
            	   HoldRepeatButton.this.setPressed(false);
               }
               else if(event.getAction() == MotionEvent.ACTION_UP) {
            	   HoldRepeatButton.this.removeCallbacks(repeatRunnable);
            	   HoldRepeatButton.this.setPressed(false);
            	   // The release click also follows any repeats, so a long hold ends with one
            	   // extra click.
            	   performClick();
            	   double now = System.currentTimeMillis() / 1000.0;
            	   // Decay starts only after a gap of 0.25 s, so faster taps lose nothing. With
            	   // taps 0.5 s apart, the factor is 0.5^(0.25/2.5) ≈ 0.933, and the count levels
            	   // off near 1/(1-0.933) ≈ 14.9, just under the threshold of 15.
            	   upEwma *= Math.pow(0.5, Math.max(0, now - lastUpTime - UPS_EWMA_HALFLIFE_DELAY) / UPS_EWMA_HALFLIFE);
            	   upEwma++;
            	   lastUpTime = now;
            	   GameActivity parent = activity;
            	   if(parent != null && upEwma > UPS_EWMA_THRESHOLD && now - lastTipTime > TIP_DELAY) {
            		   lastTipTime = now;
            		   parent.doToast("Press and hold to scroll faster", true);
            	   }
               }
               // Every event is consumed, so Button's own click handling never runs and clicks
               // come only from performClick here.
               return true;
           }   
        });
    }
	
}
