/*
 * Scrolling strip chart: each addPoint call shifts the stored curve left by the pixel width of the
 * time since the previous sample and appends a quadratic segment at the right edge, so the window
 * always spans maxX units of x. onMeasure must run before any point is accepted, because it sets
 * the plot size and paddings used by trasformaX and trasformaY; it also shifts and rescales the
 * stored paths when the view is resized. onDraw layers the curve over a value grid, time labels,
 * an optional cursor line and the latest reading.
 */
package it.dramevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class GraficoContinuo extends View {
	/**
	 * Stroke for the curve; red by default, switched to gray by setDoppio(true).
	 */
	private Paint mPaint;
	private Paint paintText;
	private Paint paintText2;
	private Paint paintText3;
	private Paint paintText4;
	private Paint paintText5;
	private Paint paintText6;
	private int parentWidth;
	private int larghezzaGrafico;
	private int altezzaGrafico;
	private int altezza;
	private int padding;
	/**
	 * Vertical margin, recomputed as a twelfth of the height in onMeasure; the horizontal padding
	 * ends up equal to it.
	 */
	private int paddingY=20;

	private double minX = 0;
	/**
	 * Visible x span in addPoint's units; the time labels treat it as milliseconds, so 60000 shows
	 * 60 seconds.
	 */
	private double maxX = 60000;
	private double minY = 0;
	private double maxY = 200;

	/**
	 * Seconds between vertical grid lines and time labels.
	 */
	private int intervallo=10;
	private int sezioniY = 50; //da 0 a 200
	private String value = "0";
	private String unit;

	private Path path = new Path();
	/**
	 * Holds the previous segment after a rollover, so the older history stays on screen while path
	 * grows again.
	 */
	private Path path2 = new Path();

	private Path pathfill = new Path();
	private Path pathfill2 = new Path();

	/**
	 * Number of samples appended to path before it is handed to path2 and a fresh path is started.
	 */
	private int maxPunti = 500;
	private int numPoints = 0;
	private long tempo0 = 0;
	private long prevX = 0;
	private double prevY = 0;

	private long tempoMax;
	private boolean red;

	private String titolo ="";
	private boolean displayVal=false;
	private boolean doppio=false;

	public void displayVal(boolean displayVal) {
		this.displayVal = displayVal;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	private Matrix scaleMatrix = new Matrix();
	public void setIntervallo(int intervallo) {
		this.intervallo = intervallo;
	}
	public void setMaxY(int maxY) {
		this.maxY = maxY;
	}
	public void setSezione(int sezioniY) {
		this.sezioniY = sezioniY;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Pixel x of the cursor line; 0 means no cursor is drawn.
	 */
	private int xLinea = 0;
	/**
	 * Passing false leaves the colours unchanged, so it does not restore red.
	 */
	public void setDoppio(boolean doppio) {
		this.doppio=doppio;
		if (this.doppio) mPaint.setColor(Color.GRAY);
		if (this.doppio) paintText5.setColor(Color.GRAY);
	}

	public GraficoContinuo(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setStrokeWidth(4);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(192, 0, 0));

		mPaintFill = new Paint();
		mPaintFill.setStrokeWidth(2);
		mPaintFill.setAntiAlias(true);
		mPaintFill.setColor(Color.rgb(192, 0, 0));
		mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintFill.setAlpha(50);

		paintText = new Paint();
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(13);
		paintText.setAntiAlias(true);
		// Dashed 10/10 stroke for the horizontal grid lines other than zero.
		paintText.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));

		paintText6 = new Paint();
		paintText6.setColor(Color.WHITE);
		paintText6.setTextSize(13);
		paintText6.setAntiAlias(true);
		paintText6.setPathEffect(new DashPathEffect(new float[]{3,3}, 0));

		paintText2 = new Paint();
		paintText2.setColor(Color.WHITE);
		paintText2.setTextSize(13);
		paintText2.setAntiAlias(true);
		paintText3 = new Paint();
		paintText3.setColor(Color.WHITE);
		paintText3.setTextSize(13);
		paintText3.setAntiAlias(true);
		paintText3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText3.setTextSize(22);
		paintText4 = new Paint();
		paintText4.setColor(Color.RED);
		paintText4.setTextSize(13);
		paintText4.setAntiAlias(true);
		paintText4.setPathEffect(new DashPathEffect(new float[]{2,1}, 0));
		paintText5 = new Paint();
		paintText5.setColor(Color.RED);

		paintText5.setTextSize(21);
		paintText5.setAntiAlias(true);
		paintText5.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText5.setAntiAlias(true);
	}
	private Paint mPaintFill;



	public void addPoint(long x,double y) {
		// altezza stays 0 until the first onMeasure, and the pixel mapping is meaningless before
		// then, so early samples are dropped.
		if(altezza==0) return;

		if(numPoints==0){
			tempo0=x;
			path.moveTo(trasformaX(maxX), trasformaY(y));
		}else if(numPoints>maxPunti){
			path.lineTo(trasformaX(maxX),  trasformaY(prevY));
			path.offset(-(trasformaX(x - prevX)-padding), 0);
			path2=path;
			path = new Path();
			path.moveTo(trasformaX(maxX), 	 trasformaY(prevY));
			path.offset(-(trasformaX(x - prevX)-padding), 0);
			path.quadTo(
					trasformaX(maxX - (x - prevX)), 				trasformaY(prevY),
					trasformaX(maxX - (x - prevX) / 2), 			(trasformaY(prevY)+trasformaY(y))/2);

			numPoints=0;
		}else{
			// trasformaX(dx) minus padding is the pixel width of dx; with maxX 60000 and
			// larghezzaGrafico 600, a 1000 gap gives 10 px. The curve then uses the previous end
			// point as control and ends halfway across the gap at the mean of the two y values,
			// which smooths corners.
			path.offset(-(trasformaX(x - prevX)-padding), 0);
			path.quadTo(
					trasformaX(maxX - (x - prevX)), 				trasformaY(prevY) ,
					trasformaX(maxX - (x - prevX) / 2), 			(trasformaY(prevY)+trasformaY(y))/2);
			// path2 must move in step with path or the two segments would drift apart.
			if(path2!=null) path2.offset(-(trasformaX(x - prevX)-padding), 0);
		}

		prevX = x;
		prevY = y;
		// The readout shows the newest sample truncated to an int.
		value=""+(int)y;
		numPoints++ ;


	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//****************************** Y ****************************/
		canvas.drawPath(path, mPaint);
		if(path2!= null)canvas.drawPath(path2, mPaint);

		canvas.drawPath(pathfill, mPaintFill);

		paintText2.setTextSize(getHeight()/11f);       
		// One grid line per sezioniY step below maxY; the zero line uses the solid paint and the
		// others are dashed.
		for (int i=(int)minY; i<maxY; i++)
			if(i%sezioniY==0)	{

				if (i!=0) canvas.drawLine(padding, trasformaY(i), padding+larghezzaGrafico, trasformaY(i), paintText);
				else canvas.drawLine(padding, trasformaY(i), padding+larghezzaGrafico, trasformaY(i), paintText2);
				canvas.drawText(i+"", 7, trasformaY(i)-2, paintText2);
			}

		//******************************* X **************************/
		for (int i=0; i<maxX/1000; i++)
			if(i%intervallo==0) {
				if (i!=0) {
					canvas.drawLine(trasformaX(i*1000), paddingY,    	trasformaX(i*1000), paddingY+altezzaGrafico, paintText6);
				}

				// i counts seconds, so i*1000 places each label on the millisecond axis.
				canvas.drawText(trasformaOre(i)+"", trasformaX(i*1000)  , paddingY*2+altezzaGrafico, paintText2);
			}
		//******************************** X1  ref *****************************/
		paintText3.setTextSize(getHeight()/10f); 
		// The cursor line spans the full height, with the current value drawn next to it near the
		// top.
		if(xLinea!=0) {
			canvas.drawLine(xLinea, 0, xLinea, altezzaGrafico+paddingY*2, paintText2);			
			if(value!="")canvas.drawText(value, xLinea, 33, paintText3);
		}

		paintText5.setTextSize(getHeight()/10f); 
		//******************************** X2 *****************************/
		if(red){
			canvas.drawLine(trasformaX(tempoMax), paddingY, trasformaX(tempoMax), altezzaGrafico+paddingY, paintText4);
			canvas.drawText((tempoMax/1000.0)+"", trasformaX(tempoMax) , altezzaGrafico +35, paintText5);
		}


		//******************************** GRAFICO *****************************/
		canvas.drawText(titolo, 50, altezzaGrafico, paintText3);
		if(displayVal){ 
			// With doppio the readout sits at four tenths of the height instead of two.
			if(doppio)canvas.drawText(value+unit, larghezzaGrafico -larghezzaGrafico/10, getHeight()/10.f*4, 			  paintText5);	
			else canvas.drawText(value+unit, larghezzaGrafico -larghezzaGrafico/10, getHeight()/10.f*2, paintText5);
		}
	}

	/**
	 * Clamps the cursor to the plot area between padding and padding+larghezzaGrafico.
	 */
	public void setLine(int xLinea) {
		this.xLinea=xLinea;
		if (xLinea>larghezzaGrafico+padding)this.xLinea=padding+larghezzaGrafico;
		else if (xLinea<padding) this.xLinea=padding;
	}
	/**
	 * Inverse of trasformaX: with padding 20, larghezzaGrafico 600 and x 320 it returns
	 * 300/600*60000 = 30000.
	 */
	public long getTime(int x){
		return (long)(((double)(x-padding)/larghezzaGrafico)*(maxX-minX)+minX);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keep both paths anchored to the right edge when the width changes.
		if(this.parentWidth !=0)		path.offset((MeasureSpec.getSize(widthMeasureSpec) - (this.parentWidth)), 0);
		if(this.parentWidth !=0)		path2.offset((MeasureSpec.getSize(widthMeasureSpec) - (this.parentWidth)), 0);

		this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Paths hold absolute pixel coordinates, so on a height change they are scaled by the
		// new/old height ratio, anchored at the top.
		if(altezza!=0)			{
			float sy = (MeasureSpec.getSize(heightMeasureSpec))/ (float)altezza;
			scaleMatrix.setScale(1, sy, 0, 0);
			path.transform(scaleMatrix);
			path2.transform(scaleMatrix);
		}

		altezza=MeasureSpec.getSize(heightMeasureSpec);

		// Height 240 gives paddingY 20 and altezzaGrafico 200; width 500 gives larghezzaGrafico
		// 460 and padding 20.
		paddingY=altezza/12;
		altezzaGrafico=altezza-2*paddingY;

		larghezzaGrafico=this.parentWidth-2*paddingY;
		padding=(parentWidth-larghezzaGrafico)/2;



		this.setMeasuredDimension(this.parentWidth, altezza);
	}

	/**
	 * Maps a value to pixels with maxY at the top: with maxY 200, altezzaGrafico 400 and paddingY
	 * 50, y 50 gives 150/200*400+50 = 350.
	 */
	public int trasformaY(double y){
		return (int)(((maxY-y)/(maxY-minY))*altezzaGrafico)+paddingY;
	}
	/**
	 * Maps x linearly from minX..maxX to padding..padding+larghezzaGrafico, truncating to int.
	 */
	public int trasformaX(double x){
		return (int)(((x-minX)/(maxX-minX))*larghezzaGrafico)+padding;
	}
	/**
	 * Formats seconds as ss, mm:ss or h:mm:ss: 75 gives 01:15 and 3725 gives 1:02:05.
	 */
	private String trasformaOre(int sec){
		int min = sec/60;
		int h = min/60;
		min -= h*60;
		sec -= min*60+h*60*60;
		String ris = ""+String.format("%02d", sec);
		if(min>0) ris = String.format("%02d", min)+":"+ris;
		if(h>0)   ris = h+":"+ris;


		return ris;
	}

}
