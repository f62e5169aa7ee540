/*
 * Stand-in for the support library's Toolbar, named in ServiziActivity and its layout.
 * Not the real library: the framework Toolbar with the constructors inflation needs.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's, extends the framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
