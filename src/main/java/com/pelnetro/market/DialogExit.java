/*
 * Exit confirmation screen: the ok button returns RESULT_OK, and any other click, which can only
 * come from the cancel button, returns RESULT_FIRST_USER; both then finish.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DialogExit extends Activity implements View.OnClickListener {
	private Button okButton;
	private Button cancelButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dl_exit);
		this.okButton = (Button) findViewById(R.id.okButton);
		this.okButton.setOnClickListener(this);
		this.cancelButton = (Button) findViewById(R.id.cancelButton);
		this.cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == okButton) {
			this.setResult(Activity.RESULT_OK);
		} else {
			this.setResult(Activity.RESULT_FIRST_USER);
		}
		this.finish();
	}
}
