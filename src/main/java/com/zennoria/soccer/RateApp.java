package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to rate the app. Rating opens the store page of this package; either way the
 * activity closes with the dialog.
 */
public class RateApp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.rate_app_message)
				.setPositiveButton(R.string.rate_app_rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getPackageName())));
						} catch (ActivityNotFoundException e) {
							// No store app on the device: the prompt just closes.
						}
					}
				})
				.setNegativeButton(R.string.rate_app_later, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
