package com.pellavio.kittyinthebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.servicejar.ApplyActivity;
import com.example.servicejar.SjUtils;
import com.example.servicejar.TopActivity;

/**
 * Stands in for the host game that carries the service jar: it starts the jar's service and
 * opens its game top and soft top screens, with the download manager shown.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SjUtils.start(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(screenButton("Games", TopActivity.class));
		layout.addView(screenButton("Software", ApplyActivity.class));
		setContentView(layout);
	}

	private Button screenButton(String text, final Class<? extends Activity> screen) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen).putExtra("isPackageManage", "yes"));
			}
		});
		return button;
	}
}
