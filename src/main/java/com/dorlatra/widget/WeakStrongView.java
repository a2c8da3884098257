/*
 * Draws a horizontal red-to-green gradient bar split into four equal blocks by black lines. The
 * bar's two ends are labelled with low and high to two decimals, and a small triangle marks where
 * value falls between them. The public low, value and high fields are read on each onDraw.
 */
package com.dorlatra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WeakStrongView extends View{
	public float low = 10;
	public float value = 15;
	public float high = 20;
	Paint p = null;
	
	 public WeakStrongView(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
			p = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		public WeakStrongView(Context context, AttributeSet attrs) {
			super(context, attrs);
			p = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		
		public WeakStrongView(Context context) {
			super(context);
			p = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		
		@Override
		protected void onDraw(Canvas canvas){   
			int w = this.getWidth();
			int h = this.getHeight();
			float density = this.getResources().getDisplayMetrics().density;
	        float length = 5* density;
    
			// The bar is 5 dp narrower than the view and starts 5 dp below the top, which leaves a
			// strip above it for the marker.
			w = (int) (w-length);
			int block = w/4;
			int bh = h;
			LinearGradient lg = new LinearGradient(0,0,w,0, Color.parseColor("#c60e05"), Color.parseColor("#377905"), Shader.TileMode.CLAMP); 
			Paint gradientPaint = new Paint();
			gradientPaint.setShader(lg);
			
			RectF r = new RectF(0, length, w, bh);
			canvas.drawRect(r, gradientPaint);
			// the labels below leave p white: the dividers are black on every frame
			p.setColor(Color.BLACK);
			for (int i = 1; i < 4; i++) {
				float left = i*block;
				float top = length;
				canvas.drawLine(left, top, left, bh, p);
			}
			// If low, high or value is below 0.0001, or the range is narrower than 0.00001, the
			// labels and marker are skipped. This also keeps the next division off a zero range.
			if (low < 0.0001f || high < 0.0001f || value < 0.0001f) {
				return;
			}
			if (high-low < 0.00001) {
				return;
			}
			// bd is value's fraction of the range and is not clamped. With low 10, high 20, value
			// 15 and w = 400, bd is 0.5 and cx is 200; a value above high lands right of the bar.
			float bd = (value-low)/(high-low);
			float cx = (w*bd);
			
			p.setColor(Color.WHITE);
			p.setTextSize(12f * density);
			String l = String.format("%.2f", low);
			float fl = 4 * density;
			float fh = 2 * density;
			canvas.drawText(l, fl, bh-fh, p);
			String ls = String.format("%.2f", high);
			canvas.drawText(ls, w - p.measureText(ls) - fl, bh-fh, p);
			
			Path dpPath = new Path();
			
			// Downward triangle 6 dp wide, running from y = 2 dp down to its tip at 6 dp. It is
			// filled with the bar's gradient, so its colour matches the bar at the same x.
			dpPath.moveTo(cx-3*density, 2 * density);
			dpPath.lineTo(cx+3*density, 2 * density);
			dpPath.lineTo(cx, 6*density);
			dpPath.close();
			canvas.drawPath(dpPath, gradientPaint);
		}
}
