/*
 * Draws two horizontal bars against one shared maximum, both anchored at the same edge: left by
 * default, right when rightToLeft is set. init reads the starting values and colours from XML. The
 * setters store new values and redraw only when something changes, and onDraw paints the first bar
 * and then the second bar on top of it.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zennoria.soccer.R;

public class SCBarView extends View {
	
	private Boolean mRightToLeft = false;
	
	private Paint mPaint;
	private int mOneDp = 2;
	
	private int mValue1 = 0;
	private int mValue2 = 0;
	private int mHighlight = 0;
	private int mMax = 100;

	private int mColor1 =  0;
	private int mColor2 = 0;

	/**
	 * Reused for every rectangle, so onDraw allocates nothing.
	 */
	private RectF mR = new RectF();
	
	public SCBarView(Context context){
		super(context);
		init(null);
	}
	
	public SCBarView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(attrs);
	}
	
	public SCBarView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		
		if (attrs != null){

			TypedArray a =getContext().obtainStyledAttributes(attrs, R.styleable.SCBarView);

			mRightToLeft = a.getBoolean(R.styleable.SCBarView_rightToLeft, false);
			mValue1 = a.getInteger(R.styleable.SCBarView_value1, 0);
			mValue2 = a.getInteger(R.styleable.SCBarView_value2, -1);
			mHighlight = a.getInteger(R.styleable.SCBarView_barHighlight,0xffff0000);
			mMax = a.getInt(R.styleable.SCBarView_barMax, 100);
			mColor1 = a.getColor(R.styleable.SCBarView_barColor1, 0xffff0000);
			mColor2 = a.getColor(R.styleable.SCBarView_barColor2, 0xff00ff00);
			a.recycle(); 
			
		}
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	    mOneDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
		
		
	}
	
	public void setValues(int value1, int value2){
		if(value1 != mValue1 || value2 != mValue2){
			mValue1 = value1;
			mValue2 = value2;
			invalidate();
		}
	}

	public void setValue1(int value1){
		if(value1 != mValue1){
			mValue1 = value1;
			invalidate();
		}
	}

	public void setValue2(int value2){
		if(value2 != mValue2){
			mValue2 = value2;
			invalidate();
		}
	}
	
	public void setMax(int max){
		if(max != mMax){
			mMax = max;
			invalidate();
		}
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		int h = getHeight();
		int w = getWidth();
		
		// Each length is value*width/max in integer arithmetic, set to the full width once the
		// value reaches max; e.g. value 30, max 100, width 200 gives 60 px.
		int draw1 = (mValue1 >= mMax ? w : (int)Math.floor(mValue1*w/mMax));
		int draw2 = (mValue2 >= mMax ? w : (int)Math.floor(mValue2*w/mMax));
		
		// The first bar takes the highlight colour only when it is full and there is no second
		// value (negative, as the XML default of -1).
		if(mValue2 < 0 && mValue1 >= mMax){
			mPaint.setColor(mHighlight);
		}else{
			mPaint.setColor(mColor1);
		}
		
		if(mRightToLeft){
			mR.set(w-draw1,0,w,h);
		}else{
			mR.set(0,0,draw1,h);
		}
		canvas.drawRect(mR, mPaint);

		// Drawn after the first bar, so the first bar shows only where it is longer. At or above
		// max this bar covers the whole width in the highlight colour.
		if(mValue2 >= mMax){
			mPaint.setColor(mHighlight);
		}else{
			mPaint.setColor(mColor2);
		}
		if(mRightToLeft){
			mR.set(w-draw2,0,w,h);
		}else{
			mR.set(0,0,draw2,h);
		}
		canvas.drawRect(mR, mPaint);

	}

}
