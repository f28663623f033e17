package it.dramevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round light: status 2 lit, status 1 off, 0 before any frame. This does not invalidate; the
 * caller must redraw.
 */
public class Led extends View {
	private Paint mPaint;
	private int status=0;

	public Led(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(status==2) mPaint.setColor(Color.rgb(0, 230, 0));
		else if(status==1) mPaint.setColor(Color.rgb(60, 60, 60));
		else mPaint.setColor(Color.rgb(0, 0, 160));
		canvas.drawCircle(getWidth()/2f, getHeight()/2f, Math.min(getWidth(), getHeight())/2f, mPaint);
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
