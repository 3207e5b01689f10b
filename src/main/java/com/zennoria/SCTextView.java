/*
 * A TextView that loads typefaces from the fonts asset folder through a static cache shared by
 * every instance. init reads flags from XML and applies a named font. setText can rewrite incoming
 * text in two ways: it turns dashed dates into dotted ones, or it converts Latin text to Cyrillic
 * when both the attribute and the app setting allow it. setNoConvertText skips both rewrites.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvitia.CyrillicConverter;
import com.zennoria.soccer.R;

import java.util.HashMap;

public class SCTextView extends TextView{
	
	private static HashMap<String,Typeface> mTypefaces;

	
	private String fontName = "";
	private Boolean toCyrillic = false;
	private Boolean isDate = false;
	private Boolean shortYear = false;
	
	public SCTextView(Context context) {
		super(context);
		init(null);
	}

	public SCTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SCTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	public Boolean getToCyrillic(){
		// True only when the view's own attribute and the app-wide Cyrillic setting are both on.
		return (toCyrillic != null && toCyrillic.booleanValue() && Application.getToCyrillic(getContext()));
	}
	
	public Boolean isDate(){
		return (isDate != null && isDate.booleanValue());
	}

	public Boolean getShortYear(){
		return (shortYear != null && shortYear.booleanValue());
	}
	
	private Boolean textIsDate(String text){
		// Checks only the shape, such as "12-05-2021": at least eight characters with dashes at
		// positions 2 and 5.
		return (text.length() >= 8 && text.charAt(2) == '-' && text.charAt(5) == '-');
	}
	

	//
	//  FONT
	//
	
	private Typeface getTypeface(String font){
		Typeface result = null;
		
		Boolean loadBold = (font != null && getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD);
		// With a null font the name is always custom, because loadBold can be true only when font
		// is non-null.
		String name = (font != null ? font : (loadBold ? "custombold" : "custom"));
		if(mTypefaces == null){
			mTypefaces = new HashMap<String,Typeface>();
		}else{
			result =  mTypefaces.get(name);
		}
		// A skipped or failed load stores null, so that name is tried again on the next call.
		// While Cyrillic is on, no asset font is loaded.
		if (result == null){
			if(!getToCyrillic()){
				try{
					result =  Typeface.createFromAsset(this.getContext().getAssets(),  "fonts/" + name + ".ttf");
				}catch (Exception e){}
			}
			mTypefaces.put(name, result);
		}
		return result;
	}
	

	private Typeface getTypefaceBold(){
		return getTypeface("custombold");
	}

	private Typeface getTypefaceNormal(){
		return getTypeface("custom");
	}
	
	
	public void setTypefaceStyle(int style){
		setTypeface(null, style);
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		// Narrow-font substitution applies only when no fontName attribute was read; a view built
		// without attributes keeps fontName as an empty string and uses the given typeface. A bold
		// style or bold typeface selects custombold.
		if(!isInEditMode() && fontName == null && Application.getNarrowFontEnabled(this.getContext())){
			
			if(style == Typeface.BOLD || (tf != null && tf.getStyle() == Typeface.BOLD)){
				super.setTypeface(getTypefaceBold(), Typeface.BOLD);
			}else{
				super.setTypeface(getTypefaceNormal(), style);
			}
			
		}else{
			super.setTypeface(tf , style);
		}
	}


	private void init(AttributeSet attrs){
		if (attrs != null){
			TypedArray atts = getContext().obtainStyledAttributes(attrs, R.styleable.SCTextView);

			if(!isInEditMode()){
				toCyrillic = atts.getBoolean(R.styleable.SCTextView_toCyrillic, false);
				isDate = atts.getBoolean(R.styleable.SCTextView_isDate, false);
				shortYear = atts.getBoolean(R.styleable.SCTextView_shortYear, false);
				fontName = atts.getString(R.styleable.SCTextView_fontName);
							
				if (fontName != null && !getToCyrillic()){
					setTypeface(getTypeface(fontName));
				}
			}
			
			atts.recycle();
		}
	}
	
	
	//
	//  SetText
	//

	@Override
	public void setText(CharSequence text, BufferType type) {

		if (text != null && !text.equals("") && !isInEditMode()){
			String t = text + "";
			// Date formatting takes precedence over Cyrillic conversion. With shortYear,
			// "12-05-2021" becomes "12-05-21" and then "12.05.21".
			if(isDate() && textIsDate(t)){
				if(getShortYear() && t.length() == 10){
					t = t.substring(0, 6) + t.substring(8,10);
				}
				text = t.replace('-', '.');
			}else if(getToCyrillic()){
				text = Application.getConverter(getContext()).convertText("" + text,CyrillicConverter.LAT2CYR);
			}
		}
		super.setText(text, type);
	}
	
	public void setNoConvertText(CharSequence text){
		super.setText(text, BufferType.NORMAL);
	}

}
