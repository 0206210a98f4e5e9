/*
 * Shows an activity titled with the preson_center string, with no content view, whose action-bar
 * up arrow simply finishes it.
 */
package com.dravivex.weiboreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PresonActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setTitle( R.string.preson_center );
		// getActionBar needs API 11, which the TargetApi annotation marks.
		getActionBar().setDisplayHomeAsUpEnabled( true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
