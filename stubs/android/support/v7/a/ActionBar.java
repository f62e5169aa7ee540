/*
 * Stand-in for the support library's action bar, as returned by q.f(). Not the real library:
 * it sets display options on the framework ActionBar.
 */
package android.support.v7.a;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows or hides the home element. */
	public void a(boolean show) {
		bar.setDisplayShowHomeEnabled(show);
	}

	/** Shows or hides the title. */
	public void b(boolean show) {
		bar.setDisplayShowTitleEnabled(show);
	}
}
