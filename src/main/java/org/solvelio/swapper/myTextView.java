/*
 * A text view whose toString returns its text, so adapters display it as a label.
 */
package org.solvelio.swapper;

import android.content.Context;
import android.widget.TextView;

public class myTextView extends TextView {
	
	public myTextView(Context context) {
		super(context);
	}


	public String toString() {
		return this.getText().toString();
	}


}
