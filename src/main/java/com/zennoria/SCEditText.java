package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity.FragmentChat;

public class SCEditText extends EditText{

	public SCEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	public SCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SCEditText(Context context) {
		super(context);
		init(null);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// On release of Back while the chat fragment is in write mode, the method returns false so
		// the IME still handles the key (e.g. hides the keyboard). The chat switches to read mode
		// after a 250 ms delay.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getContext() instanceof SoccerFragmentActivity) {
			Fragment f = ((SoccerFragmentActivity)getContext()).getCurrentFragment();
			if(f instanceof FragmentChat){
				final FragmentChat chat = (FragmentChat)f;
				if(chat.mode == FragmentChat.CHAT_MODE_WRITE){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							chat.setChatMode(FragmentChat.CHAT_MODE_READ);
						}
					}, 250);
					return false;
				}
			}
		}
		// All other keys go on to the IME.
		return super.onKeyPreIme(keyCode, event);
	}

	private void init(AttributeSet attrs){
		if (attrs != null){
			// Reads the SCTextView styleable, so fontName is shared with SCTextView.
			TypedArray atts = getContext().obtainStyledAttributes(attrs, R.styleable.SCTextView);
			String fontName = atts.getString(R.styleable.SCTextView_fontName);
			if(fontName != null){
				// The name is used as the full asset file name under fonts/. SCTextView appends
				// ".ttf" itself.
				Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "fonts/" + (fontName == null ? "custom.ttf" : fontName));
				setTypeface(custom_font);
			}
			atts.recycle();
		}
	}
}
