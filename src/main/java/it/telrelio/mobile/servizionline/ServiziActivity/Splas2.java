/*
 * Opens ServiziActivity at once and finishes itself, so this splash activity does not remain on
 * the back stack.
 */
package it.telrelio.mobile.servizionline.ServiziActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.telrelio.mobile.servizionline.activity.ServiziActivity;

/**
 * Activity di splash, avvia ServiziActivity e si chiude
 *  
 */
public class Splas2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, ServiziActivity.class);
		startActivity(intent);
		finish();

	}

}
