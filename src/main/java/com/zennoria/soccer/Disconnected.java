/*
 * Screen shown while offline that can only be left once ConnectionChangeReceiver.isOnline reports
 * a connection; while alive it is held in the receiver's static activity field.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zennoria.soccer.util.ConnectionChangeReceiver;

public class Disconnected extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disconnected);

        // Published so ConnectionChangeReceiver can reach this screen, and cleared in onDestroy so
        // the static field does not keep a destroyed activity.
        ConnectionChangeReceiver.activity = this;
    }

    @Override
    protected void onDestroy() {
        ConnectionChangeReceiver.activity = null;
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// While offline, back shows a toast instead of leaving.
		if (!(ConnectionChangeReceiver.isOnline(this))) {
			Toast.makeText(this,
					getResources().getString(R.string.message_disconnected),
					Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	public void onClickHandler(View v) {
		// Same rule for taps: only finish when online.
		if (!(ConnectionChangeReceiver.isOnline(this))) {
			Toast.makeText(this,
					getResources().getString(R.string.message_disconnected),
					Toast.LENGTH_SHORT).show();
		} else {
			finish();
		}

	}

}
