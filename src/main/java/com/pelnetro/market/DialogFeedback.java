/*
 * Shows the dl_feedback layout as a screen of its own and closes it when its OK button, the only
 * view given this listener, is clicked.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DialogFeedback extends Activity implements View.OnClickListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dl_feedback);
		findViewById(R.id.dialog_feedback_okbutton).setOnClickListener(this);
	}

	public void onClick(View v) {
		this.finish();
	}
}
