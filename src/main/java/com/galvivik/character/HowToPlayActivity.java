/*
 * Shows a two-step tutorial in one activity, moved forward by a single button whose click handler
 * branches on page. The first click fills the power-up texts with their coin costs, hides the
 * first tutorial layout, shows the second and relabels the button. The second click records in the
 * default shared preferences that the tutorial was shown, returns RESULT_OK and finishes.
 */
package com.galvivik.character;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvivik.scratch.character.quiz.R;

public class HowToPlayActivity extends Activity {
	
	private Button btnInstructions;
	private int page;
	private View ly_tutorial_ref2;
	private View ly_tutorial_ref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every creation, so a recreated activity starts the tutorial again from the
		// first step.
		page = 0;
		setContentView(R.layout.activity_how_to_play);
		btnInstructions = findViewById(R.id.btnInstructions);
		ly_tutorial_ref = findViewById(R.id.ly_tutorial_ref );
		ly_tutorial_ref2 = findViewById(R.id.ly_tutorial_ref2 );
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		btnInstructions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (page) {
				case 0:
					page++;
					((TextView)findViewById(R.id.txtScratchAgain)).setText(getString(R.string.scratch_again_text) + " (1 "+getString(R.string.coin) + ")");
					((TextView)findViewById(R.id.txtFreezerTime)).setText(getString(R.string.freezer_time_text) + " (2 " + getString(R.string.coins) + ")");
					((TextView)findViewById(R.id.txtRemove3)).setText(getString(R.string.remove_three_anwsers_text)+ " (3 "+getString(R.string.coins)+")");
					((TextView)findViewById(R.id.txtTitleBottom)).setText(getString(R.string.power_ups));
					ly_tutorial_ref.setVisibility(View.GONE);
					ly_tutorial_ref2.setVisibility(View.VISIBLE);
					btnInstructions.setText(R.string.finish);
					break;

				case 1:
					// Set only on the second click, so leaving the activity from the first step
					// leaves the flag unset.
					preference.edit().putBoolean("pref_how_to_play_shown1", true).apply();
					final Intent intent = new Intent();
					intent.putExtra("", 0);
					setResult(Activity.RESULT_OK, intent);
					HowToPlayActivity.this.finish();
					break;
				}
			}
		});
	}

}
