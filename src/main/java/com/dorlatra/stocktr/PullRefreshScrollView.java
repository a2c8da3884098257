/*
 * A scroll view with the same pull-to-refresh logic: it inflates the header with its drop
 * indicator and progress view, and onTouchEvent sends every move to onMove and every release to
 * reset. onMove stretches the header while the first child is that header view and calls
 * onRefreshing past the threshold. onRefreshing notifies the listener and arms a 30-second timeout
 * that runs onCompleteRefreshing, which returns to NORMAL and collapses the header through
 * closePullHeader. Touch handling has no row-swipe step, and every event goes on to ScrollView.
 */
package com.dorlatra.stocktr;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.dorlatra.stocktracker.R;
import com.dorlatra.widget.SwipeController;

public class PullRefreshScrollView extends ScrollView{
	static int NORMAL = 0;
	static int REFRESHING = 1;
	
	float density = 1;
	SwipeController spc;
	public void setSwipeController(SwipeController spc) {
		this.spc = spc;
	}

	public interface OnRefreshListener{
		void onRefresh();
	}

	public OnRefreshListener getListener() {
		return listener;
	}

	public void setListener(OnRefreshListener listener) {
		this.listener = listener;
	}


	View header;
	int initY = -1;
	OnRefreshListener listener;
	DropView dview;
	View refreshingView;
	/**
	 * One pool and one loaded sound id are shared by all instances; init loads the tone only while
	 * sound is still -1.
	 */
	static final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	static int sound = -1;
	volatile int state = NORMAL;
	
	public PullRefreshScrollView(Context context){
		super(context);
		init(context);
	}
	public PullRefreshScrollView(Context context, AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	public PullRefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	int initH;
	protected void init(Context context) {
		if (sound == -1)
			sound = PullRefreshScrollView.soundPool.load(getContext(), R.raw.refreshtone, 1);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			header = inflater.inflate(R.layout.pull_header, this, false);
			header.setFocusable(false);
			header.setEnabled(false);
			dview = (DropView) header.findViewById(R.id.dropview);
			refreshingView = header.findViewById(R.id.refresh_progress);
			initH = dview.getLayoutParams().width;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	int Y0;
	int X0;
	boolean cancelTouchUp = false;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			onMove(y);
			break;
		case MotionEvent.ACTION_UP:
			initY = -1;
			// Clearing initY lets the next drag start a new pull; reset then collapses the header
			// to 0, or to 60 pixels while refreshing.
			reset();
			break;
		}
		return super.onTouchEvent(ev);
	}

	protected void reset() {
		closePullHeader();
		return;
	}    
	protected void onMove(int y){
		if (refreshing()) return;
		if (getChildAt(0) == null) return;
		//first child is still this HEAD
		if (getChildAt(0) != header) return;
		if (initY == -1) {
			initY = y;
			dview.setVisibility(View.VISIBLE);
			return;
		}
		
		if (initY > 0) { //head set up
			// Two thirds of the drag: a 150-pixel drag gives a 100-pixel header, and at density
			// 1.5 a height above 135 pixels starts the refresh.
			int layoutH = (int) (((double)(y-initY))/1.5d);
			if (layoutH > 0) {
				ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
				layoutParams.height = layoutH;
				header.setLayoutParams(layoutParams);
				if (layoutParams.height > 90 * density){
					onRefreshing();
				}
			}
		}
	}

	public boolean refreshing() {
		return state == REFRESHING;
	}
	
	/**
	 * Call on completing pulling down event
	 * Setup pulldown UI to keep showing the pull-sign
	 */
	public void onRefreshing(){
		if (refreshing()) return;
		state = REFRESHING;
		initY = -1;
		refreshingView.setVisibility(VISIBLE);
		dview.setVisibility(GONE);
		if (listener != null)
			listener.onRefresh();
		// The handler is bound to the thread of the first call, and the timeout Runnable is reused
		// so onCompleteRefreshing can remove the pending 30-second post.
		if (handler == null) handler = new Handler();
		if (timeoutCallback == null) 
			timeoutCallback = new Runnable() {
				@Override
				public void run() {
					onCompleteRefreshing();
				}
		};
		handler.postDelayed(timeoutCallback, 30000);
	}
	Handler handler;
	Runnable timeoutCallback;
	/** Indicates that pull down refreshing is complete.
	 */
	public void onCompleteRefreshing(){
		// Guards against completing twice, for example once by the owner and again by the timeout.
		if (state == NORMAL) return;
		refreshingView.setVisibility(GONE);
		// Setting NORMAL before reset makes closePullHeader collapse fully instead of stopping at
		// 60.
		state = NORMAL;
		reset();
		if (handler != null && timeoutCallback != null)
			handler.removeCallbacks(timeoutCallback);
	}
	/**
	 Force close the pull down mode.
	 */
	public void closePullHeader(){
		// Steps 15 pixels per posted pass and stops at the target: from 50 toward 0 it goes 35,
		// 20, 5, then 0. While refreshing the target is 60, so any lower header is set straight to
		// 60.
		int toSize = refreshing() ? 60 : 0;
		final int tempToSize = toSize;
		final Handler handler = new Handler();
		final Runnable r = new Runnable(){
			public void run() {
				ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
				layoutParams.height -= 15;
				if (layoutParams.height < 0) layoutParams.height = 0;
				header.setLayoutParams(layoutParams);
				if (tempToSize < layoutParams.height){
					handler.postDelayed(this, 0);
				}
				else {
					layoutParams.height = tempToSize;
					header.setLayoutParams(layoutParams);
				}
			}
		};
		handler.postDelayed(r, 0);
	}
}
