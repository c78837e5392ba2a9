/*
 * Shows the developer page inside the shared title bar: it sets the title, hides the right button,
 * and closes the screen when the left button is tapped.
 */
package com.gk.topdoc.user.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gk.topdoc.user.R;

/**
 * Developer information, opened from the About screen.
 */
public class DeveloperActivity extends BaseActivity {

	private Button btn_left, btn_right;
	private TextView title_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_developer);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(R.string.title_developer);
		btn_left = (Button) findViewById(R.id.btn_left);
		// The activity handles the button in its own onClick.
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		// This page has no right-hand action.
		btn_right.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
