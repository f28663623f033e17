/*
 * Custom view that draws a filled red bar whose length follows value, with the value as white bold
 * text on top. In percent mode the value is clamped to 0–100. After noPerc it is clamped to
 * min–max and the bar is scaled by (value-min)/(max-min). Bars grow from the left, or from the
 * bottom when vertical, inside an 8-pixel margin, and in the vertical case the label is rotated
 * -90 degrees. The text size is worked out on the first draw and again after setVertical resets
 * it.
 */
package it.dramevio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class Barra extends View {
	private Paint mPaint;
	private float value;
	private boolean vertical=false;
	private boolean perc=true;
	private float max=100,min=0,size=0;
	private Paint paintText3;
	private RectF r;
	private String unit="";
	private int num_decimals=0;

	public Barra(Context context, AttributeSet attrs) {
		super(context, attrs);
		size=0; 
		mPaint = new Paint();
		paintText3 = new Paint();
		// Smooths out edges of what is drawn without affecting shape.
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		paintText3.setColor(Color.WHITE);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(size);
		mPaint.setStrokeWidth(1);        
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(192,0,0));
		r = new RectF();
		value=0;
		unit="%";
	}

	@SuppressLint("NewApi") 
	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A size of 0 means the text is not yet measured: its height becomes 70% of the view's
		// height when horizontal or of its width when vertical, so a 40 px tall bar gives 28.
		if(size==0) {
			if(this.vertical) {
				size=this.getWidth()*0.7f;
				paintText3.setTextSize(size);
			}
			else {
				size=this.getHeight()*0.7f;
				paintText3.setTextSize(size);
			}
		}
		if(this.vertical) {
			if(this.perc) this.r.set(8, this.getHeight()-8-(this.getHeight()-16)*value/100, this.getWidth()-8, this.getHeight()-8);
			else this.r.set(8, this.getHeight()-8-(this.getHeight()-16)*(value-min)/(max-min), this.getWidth()-8, this.getHeight()-8);
		}
		else {
			// The right edge for width 216 and value 50 is (216-16)*50/100+8 = 108, halfway across
			// the 200 px between the margins.
			if(this.perc) this.r.set(8, 8, (this.getWidth()-16)*value/100+8, this.getHeight()-8);
			else this.r.set(8, 8, (this.getWidth()-16)*(value-min)/(max-min)+8, this.getHeight()-8);
		}
		canvas.drawRect(r, mPaint);
		if(vertical) {
			canvas.rotate(-90,getWidth()/2-20,getHeight()-(size)/2-(this.getWidth()-size)/2);
			if(this.perc) canvas.drawText((int)value+"%", (this.getWidth()-size)/2, getHeight()-(this.getWidth()-size)/2+2, paintText3);
			else canvas.drawText(value+unit, (this.getWidth()-size)/2, getHeight()-(this.getWidth()-size)/2+2, paintText3);
		}
		else {
			if(this.perc) canvas.drawText((int)value+"%", 20, size+(this.getHeight()-size)/2-5, paintText3);
			else canvas.drawText(value+unit, 20, size+(this.getHeight()-size)/2-5, paintText3);
		}
		if(Build.VERSION.SDK_INT<23) canvas.restore();
	}
	/**
	 * Switches to min/max scaling. Call it before setValue, because setValue clamps using the
	 * current mode. Drawing divides by max-min, so the two must differ.
	 */
	public void noPerc(float max, float min) {
		this.max=max;
		this.min=min;
		this.perc=false;
	}
	public void setPerc(boolean perc) {
		this.perc=perc;
	}
	public void setVertical(boolean vertical) {
		this.vertical=vertical;
		size=0;
	}
	public void setValue(float value) {
		if(!this.perc) this.value=Math.max(this.min, Math.min(value, this.max));
		else this.value=Math.max(0, Math.min(value, 100));
	}
	public void setValue(int value) {
		if(!this.perc) this.value=Math.max(this.min, Math.min(value, this.max));
		else this.value=Math.max(0, Math.min(value, 100));
	}
	public void setUnit(String unit) {
		this.unit=unit;
	}
	/**
	 * setMax and setMin do not re-clamp the value already stored; only the next setValue uses the
	 * new bounds.
	 */
	public void setMax(float max) {
		this.max=max;
	}
	public void setMin(float min) {
		this.min=min;
	}
	public void numDecimal(int n) {
		num_decimals=n;
	}
}
