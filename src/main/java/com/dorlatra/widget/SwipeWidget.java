/*
 * Swipeable list element that drags its eleBody child sideways by changing the child's
 * RelativeLayout left and right margins. On release, the child either springs back or, past a
 * quarter of the screen width, slides over to uncover the leftButtons or rightButtons panel. The
 * static fields are shared by every instance: SHOWING_BUTTON and showInstance record which widget
 * has a panel open, so the next touch-down on any widget closes it. MOVING marks a drag that has
 * passed MIN. The delegate hears about drags in progress, and the context must be an Activity
 * because onTouchEvent casts it to read the display metrics.
 */
package com.dorlatra.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorlatra.stocktracker.R;

public class SwipeWidget extends LinearLayout{
	public static boolean MOVING = false;
	public static SwipeWidget instance;
	static SwipeWidget showInstance;
	/**
	 * MIN is the drag in pixels before a move counts. MINA is the release distance that opens a
	 * panel, and each onTouchEvent call overwrites it with a quarter of the screen width.
	 */
	static int MIN = 10;
	static int MINA = 150;
	static public boolean SHOWING_BUTTON = false;
	
	private float upX, upY, downX, downY;
	private int _xDelta;
	private int _yDelta;
	private int index;
	LinearLayout body = null;
	
	SwipeDelegate delegate;
	public SwipeWidget(Context context) {
		super(context);
	}
	
	public SwipeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	SwipeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setDelegate(SwipeDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Records only the down position and the active instance, and claims every event. The
	 * framework delivers touches to onTouchEvent, so this method runs only when called directly.
	 */
	public boolean onTouchEvent3(MotionEvent ev) {
		if (body == null) { 
			body = (LinearLayout) findViewById(R.id.eleBody);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
    	if (ev.getAction()  == MotionEvent.ACTION_DOWN) {
    		instance = this;
    		downX = ev.getX();
    		downY = ev.getY();
    	}
   
        return true;
		
	}
	
	/**
	 * Moves the body right by the width of rightButtons: the left margin animates to +width and
	 * the right margin to -width over 200 ms, so the body shifts without resizing. getWidth is 0
	 * until the panel has been laid out. For a 120-pixel panel starting from margins 0, the
	 * margins are 60 and -60 halfway through.
	 */
	public void showRightButtons() {
		if (body == null) {
			body = (LinearLayout) findViewById(R.id.eleBody);
		} 
		showInstance = this;

		LinearLayout lb = (LinearLayout) findViewById(R.id.rightButtons);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
		int targetL = lb.getWidth(); 
		int targetR = -lb.getWidth();
		// The start margins are captured once, so each frame interpolates from the starting
		// position rather than from the previous frame.
		final int rm = params.rightMargin;
		final int lm = params.leftMargin;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
				lp.leftMargin = lm + (int) ((targetL-lm)*interpolatedTime);
				lp.rightMargin = rm + (int) ((targetR-rm)*interpolatedTime);
				body.setLayoutParams(lp);
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		a.setDuration(200);
		body.startAnimation(a);
	}
	
	/**
	 * Mirror of showRightButtons: the body moves left by the width of leftButtons, with the left
	 * margin going to -width and the right margin to +width.
	 */
	public void showLeftButtons() {
		if (body == null) {
			body = (LinearLayout) findViewById(R.id.eleBody);
		} 
		showInstance = this;

		LinearLayout lb = (LinearLayout) findViewById(R.id.leftButtons);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
		int targetL = -lb.getWidth();
		int targetR = lb.getWidth(); 
		final int rm = params.rightMargin;
		final int lm = params.leftMargin;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
				lp.leftMargin = lm + (int) ((targetL-lm)*interpolatedTime);
				lp.rightMargin = rm + (int) ((targetR-rm)*interpolatedTime);
				body.setLayoutParams(lp);
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		a.setDuration(200);
		body.startAnimation(a);
	}

	/**
	 * Animates both margins back to 0 from wherever they are, and clears the shared record of an
	 * open panel.
	 */
	public void hideButtons() {
		SHOWING_BUTTON = false;
		if (body == null) {
			body = (LinearLayout) findViewById(R.id.eleBody);
		} 
		showInstance = null;

		LinearLayout lb = (LinearLayout) findViewById(R.id.leftButtons);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
		int targetL = 0;
		int targetR = 0; 
		final int rm = params.rightMargin;
		final int lm = params.leftMargin;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
				lp.leftMargin = lm + (int) ((targetL-lm)*interpolatedTime);
				lp.rightMargin = rm + (int) ((targetR-rm)*interpolatedTime);
				body.setLayoutParams(lp);
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		a.setDuration(200);
		body.startAnimation(a);
		
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		if (body == null) { 
			body = (LinearLayout) findViewById(R.id.eleBody);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		// For example, a 1080-pixel-wide screen gives MINA = 270.
		MINA = (int) (metrics.widthPixels / 4f);
    	if (ev.getAction()  == MotionEvent.ACTION_DOWN) {  
    		// While any widget has a panel open, a touch-down only closes that panel and does not
    		// start a drag. Unless super consumes the down event, the rest of this gesture is not
    		// delivered to this view.
    		if (SHOWING_BUTTON) {
    			showInstance.hideButtons();
    			return super.onTouchEvent(ev);
    		}
    		instance = this;
    		downX = ev.getX();
    		downY = ev.getY();
    		// Returning true for the down event keeps the MOVE and UP events of the gesture coming
    		// to this view.
    		return true;
    	} 
    	if (ev.getAction()  == MotionEvent.ACTION_UP) {  
			upX = ev.getX();
			upY = ev.getY();
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
			float dx = upX-downX;
			MOVING = false;
			boolean noanim = false;
			// A release farther than MINA opens a panel. Rightward opens rightButtons and leftward
			// opens leftButtons; for example, dx = 300 against MINA = 270 opens rightButtons.
			if (Math.abs(dx) > MINA) {
				noanim = true;
			} 
	
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
			if (noanim && dx > 0) {
				showRightButtons();
				SHOWING_BUTTON = true;
				return super.onTouchEvent(ev);
			}
			if (noanim && dx < 0) {
				showLeftButtons();
				SHOWING_BUTTON = true;
				return super.onTouchEvent(ev);
			}

			// A shorter release animates both margins back to 0 over 200 ms from where the drag
			// left them. onAnimationEnd then pins both margins to 0.
			int targetL = 0;
			int targetR = 0; 
			final int rm = lp.rightMargin;
			final int lm = lp.leftMargin;
			final boolean swiped = noanim;
			final SwipeWidget swipeWidget = this;
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) body.getLayoutParams();
					p.leftMargin = lm + (int) ((targetL-lm)*interpolatedTime);
					p.rightMargin = rm + (int) ((targetR-rm)*interpolatedTime);
					body.setLayoutParams(p);
				}
			};
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) body.getLayoutParams();
					 p.rightMargin = 0;
					 p.leftMargin = 0;
					 body.setLayoutParams(p);
					 try {
						if (swiped && dx > 0) {
							if (swipeWidget.delegate != null) {
								swipeWidget.delegate.didSwipeRight(swipeWidget);
							}
						} else if (swiped && dx < 0) {
							if (swipeWidget.delegate != null) {
								swipeWidget.delegate.didSwipeLeft(swipeWidget);
							}
						} 
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				}
			});
			a.setDuration(200);
			body.startAnimation(a);
    	}
		
    	if (ev.getAction()  == MotionEvent.ACTION_MOVE) {  
			upX = ev.getX();
			upY = ev.getY();
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.getLayoutParams();
			float dx = upX-downX;
			// MOVING is set only beyond MIN pixels in either direction, and it stays set until
			// ACTION_UP. As a result, the delegate keeps receiving onSwipeRight or onSwipeLeft for
			// every later move, even if dx comes back within MIN.
			if (dx > MIN || dx < -MIN) {
				MOVING = true;
			}
			if (MOVING && dx > 0 && delegate != null) {
				delegate.onSwipeRight(this);
			} else if (MOVING && dx < 0) {
				if (delegate != null) {
					delegate.onSwipeLeft(this);
				}
			}
		
			// The body follows the finger: left margin dx and right margin -dx shift it without
			// resizing, so dx = -40 gives margins -40 and 40.
			lp.leftMargin = (int) dx;
			lp.rightMargin = -lp.leftMargin;
			body.setLayoutParams(lp);
			return false;
    	}
    	return super.onTouchEvent(ev);
    }
}
