/*
 * A minimal host for the SDK: creating the activity initializes the SDK through a LibraryProvider
 * and shows one full-screen button, and each tap on it asks the SDK to show the present.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.apps.present.LibraryProvider;
import com.appspresent.LibraryInterface;

/**
 * An example host app: it starts the SDK and shows the present on a tap.
 */
public class HostActivity extends Activity implements View.OnClickListener {
	private final LibraryInterface library = new LibraryProvider();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK reads the app id and secret from this app's manifest meta-data.
		library.initSDK(this, null, null);
		Button button = new Button(this);
		button.setText("Show present");
		button.setOnClickListener(this);
		setContentView(button);
	}

	@Override
	public void onClick(View view) {
		// Whether anything appears is left to the SDK's own checks.
		library.showPresent(this);
	}
}
