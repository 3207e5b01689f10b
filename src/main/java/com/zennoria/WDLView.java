/*
 * Draws a row of coloured squares, one per character of a form string: W, D, L and X each map to a
 * theme colour, and any other character is black. When the string is longer than the row, only its
 * last characters are drawn. Unused slots are painted in the empty colour. setWDL swaps the string
 * and redraws, and rightToLeft makes the row start at the right edge.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

public class WDLView extends View {
	
	private Boolean mRightToLeft = false;
	
	private Paint mPaint;
	private int mDividerWidth = 2;
	private int mOneDp = 2;

	private String mWDL;
	private char[] mWDLArray;

	private int mColorW =  0;
	private int mColorD = 0;
	private int mColorL = 0;
	private int mColorX = 0;
	private int mColorEmpty = 0;

	private RectF mR = new RectF();
	
	public WDLView(Context context){
		super(context);
		init(null);
	}
	
	public WDLView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(attrs);
	}
	
	public WDLView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		
		if (attrs != null){

			TypedArray a =getContext().obtainStyledAttributes(attrs, R.styleable.WDLView);

			mRightToLeft = a.getBoolean(R.styleable.WDLView_rightToLeft, false);
			mWDL = a.getString(R.styleable.WDLView_form);
			if(mWDL != null){
				mWDLArray = mWDL.toCharArray();
			}
			mDividerWidth = a.getDimensionPixelSize(R.styleable.WDLView_dividerWidth, 2);
			// Colours come from the current theme and are read only when the view is built from
			// XML.
			mColorW = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_w);
			mColorD = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_d);
			mColorL = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_l);
			mColorX = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_live);
			mColorEmpty = SoccerUtils.getThemeColor(getContext(), R.attr.bar_background);
			a.recycle(); 
			
		}
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	    mOneDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
		
		
	}
	
	public void setWDL(String wdl){
		// Redraws only when exactly one of the two strings is null, or when both are set and
		// differ.
		if((wdl == null) != (mWDL == null) || (wdl != null && !wdl.equals(mWDL))){
			mWDL = wdl;
			if(wdl != null){
				mWDLArray = mWDL.toCharArray();
			}else{
				mWDLArray = new char[0];
			}
			invalidate();
		}
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// A null form draws nothing, not even empty slots.
		if(mWDL == null){
			return;
		}
		
		int h = getHeight();
		// Each slot is a square as wide as the view is tall, plus the divider and one dp of
		// spacing. E.g. height 20, divider 2 and one dp of 3 give a 25 px step, so a 130 px view
		// holds 5 slots.
		int w = h + mDividerWidth + mOneDp;
		int max = (int)Math.floor(getWidth()/w);
		// Keeps the most recent characters: with 5 slots, "WWDLLW" starts at index 1 and shows
		// "WDLLW".
		int start = (mWDLArray.length <= max ? 0 : mWDLArray.length - max);
		int seek = 1;

		if(!mRightToLeft){
			for(int i=start; i <start+max; i++){
				if(i>=mWDLArray.length){
					mPaint.setColor(mColorEmpty);
				}else{
					mPaint.setColor(mWDLArray[i] == 'W' ? mColorW : mWDLArray[i] == 'D' ? mColorD : mWDLArray[i] == 'L' ? mColorL : mWDLArray[i] == 'X' ? mColorX : Color.BLACK );
				}
				// The top starts at 1, so each square is h wide and h-1 tall.
				mR.set(seek,1,seek+h,h);
				canvas.drawRect(mR, mPaint);

				seek += w;
			}
		}else{
			// In this mode the first shown character sits at the right edge and later ones step
			// leftwards.
			seek = getWidth()-1;
			for(int i=start; i <start+max; i++){
				if(i>=mWDLArray.length){
					mPaint.setColor(mColorEmpty);
				}else{
					mPaint.setColor(mWDLArray[i] == 'W' ? mColorW : mWDLArray[i] == 'D' ? mColorD : mWDLArray[i] == 'L' ? mColorL : mWDLArray[i] == 'X' ? mColorX : Color.BLACK );
				}
				mR.set(seek-h,1,seek,h);
				canvas.drawRect(mR, mPaint);

				seek -= w;
			}
		}

	}


}
