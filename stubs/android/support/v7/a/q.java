/*
 * Stand-in for the support library's activity base class, under the renamed name that
 * ServiziActivity extends. Not the real library: a framework Activity whose toolbar becomes
 * the framework action bar.
 */
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class q extends Activity {

	/** Makes the toolbar this activity's action bar. */
	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The action bar set by {@link #a(Toolbar)}. */
	public ActionBar f() {
		return new ActionBar(getActionBar());
	}
}
