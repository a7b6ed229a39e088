/*
 * Fills the screen with one button whose click handling is delegated to a ShowClickListener
 * holding this activity; its label equals the title PresentTest expects on the dialog.
 */
package com.apps.present;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * One button; a tap on it shows the present one second later.
 */
public class ShowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button button = new Button(this);
		button.setText("猜你喜欢的应用");
		button.setOnClickListener(new ShowClickListener(this));
		setContentView(button);
	}
}
