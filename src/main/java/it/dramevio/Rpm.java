/*
 * Quarter-circle tachometer on an ellipse centred on the view's bottom-right corner, sweeping from
 * the left side up to the top for 0 to 16000 rpm. onDraw draws a red bar for the current value, a
 * thick needle, two reference arcs and sixteen ticks, labelling every second tick in thousands.
 */
package it.dramevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

	public class Rpm extends View {
		private Paint mPaint,paintText3;


		
		/**
		 * Last value from setRpm; it takes effect on the next onDraw.
		 */
		private float rpm=0;

		public Rpm(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint = new Paint();
	         paintText3 = new Paint();  
		}
		private RectF   r = new RectF();


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			
			// Sets up a paint with antialiasing
			
			
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.STROKE );

			paintText3.setColor(Color.WHITE);
	        paintText3.setAntiAlias(true);
	        paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	        paintText3.setTextSize(getHeight()/22f);

			
			mPaint.setStrokeWidth(getHeight()/10*1.8f);
			mPaint.setColor(Color.rgb(192, 0, 0));
			// A rect from h/2.5 to 2w-h/2.5 is centred on (w, h), so the start angle 180 with a
			// positive sweep covers the upper-left quadrant.
			r.set(getHeight()/2.5f,getHeight()/2.5f,getWidth()*2-getHeight()/2.5f,getHeight()*2-getHeight()/2.5f);
			// The sweep is proportional to rpm: 8000 gives 45 degrees.
			canvas.drawArc(r, (180),rpm/16000.0f*90, false, mPaint);
			mPaint.setStrokeWidth(getHeight()/10*3.9f);
			r.set(getHeight()/3.5f,getHeight()/3.5f,getWidth()*2-getHeight()/3.5f,getHeight()*2-getHeight()/3.5f);
			// A one-degree arc with a wide stroke acts as the needle at the rpm angle.
			canvas.drawArc(r, (180+rpm/16000.0f*91),1, false, mPaint);
			

			mPaint.setStrokeWidth((getHeight()/60f)); mPaint.setColor(Color.rgb(240, 240, 240));
			r.set(getHeight()/14,getHeight()/14,getWidth()*2-getHeight()/14,getHeight()*2-getHeight()/14);
			canvas.drawArc(r, (180),90, false, mPaint);
			

			mPaint.setStrokeWidth((getHeight()/80f)); mPaint.setColor(Color.rgb(100, 100, 100));
			r.set(getHeight()/1.8f,getHeight()/1.8f,getWidth()*2-getHeight()/1.8f,getHeight()*2-getHeight()/1.8f);
			canvas.drawArc(r, (180),90, false, mPaint);

			mPaint.setColor(Color.rgb(240, 240, 240));

			// Ticks are 5.625 degrees apart, a sixteenth of the 90-degree span, so the last one
			// sits at 84.375 degrees.
			for(int i=0 ;i<16;i++){
				if(i%2==0) { 
					mPaint.setStrokeWidth((getHeight()/13f));
					// Label angle i*PI/32 matches the tick angle; cos and sin place it inward from
					// the bottom-right centre, giving 0 through 14000.
					canvas.drawText((i*1000)+"", 
							getWidth()-(float)Math.cos((i)*Math.PI/32)*(getWidth()-getHeight()/5), 
							getHeight()-(float)Math.sin((i)*Math.PI/32)*(getHeight()-getHeight()/5),
							paintText3);}else{
					mPaint.setStrokeWidth(getHeight()/20f);
				}
				r.set(getHeight()/10f,getHeight()/10f,getWidth()*2-getHeight()/10f,getHeight()*2-getHeight()/10f);	
				canvas.drawArc(r,  (180+i*5.625f), 1, false, mPaint);
			}
		}	
		
		/**
		 * Does not request a redraw itself.
		 */
		public void setRpm(int rpm) {
			this.rpm = rpm;
		}
		
	}
