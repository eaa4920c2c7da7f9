package com.quanetia.chineselistener.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.DynamicLayout;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;

/**
 * Draws its text in one centered layout whose size is chosen to fit the view height.
 */
public class TCAutosizingTextView extends View {
    /** The text to draw */
    private CharSequence text;
    /** The paint to use when drawing the text */
    TextPaint paint;
    /** The layout, so we can draw the text */
    DynamicLayout layout;
    
    /** The maximum text size to use, in pixels */
    private static final int MAX_TEXT_SIZE = 150;
    /** The amount to decrease the text size by when trying to resize */
    private static final int AUTOSIZE_ATTEMPT_DEC = 3;

    
    boolean containsHTML = false;

	public TCAutosizingTextView(Context context, CharSequence text, boolean containsHTML, int textColor ) {
		super(context);

		
		setText(text);


		this.containsHTML = containsHTML;

		paint = new TextPaint();

		paint.setAntiAlias( true );
		paint.setColor( textColor );
		paint.setTextSize( 14 );
		paint.setShadowLayer(3, 0, 0, Color.BLACK);

	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Sizing runs on every layout pass, because it depends on the current width and height.
		autosize();
	}
	
	/**
	 * Auto-sizes the text, repeatedly re-laying out with progressively smaller text sizes until it fits. Starts from
	 * MAX_TEXT_SIZE pixels and decreases by AUTOSIZE_ATTEMPT_DEC pixels each time
	 */
	private void autosize() {
		int viewHeight = getHeight();
		// Before the view is measured the height is 0. Returning leaves the layout null, so onDraw
		// draws nothing.
		if (viewHeight == 0) {
			// We have a bad view, bail
			return;
		}

		// First, initialize our text paint with the max size
		paint.setTextSize(MAX_TEXT_SIZE);

		// Now, attempt the first layout
		CharSequence toDisplay = null;
		if(containsHTML) {
			// HTML is parsed from the plain string form, so any spans already in the text are
			// dropped.
			toDisplay = Html.fromHtml( getText().toString() );
		}
		else {
			toDisplay = getText();      			
		}

		if(toDisplay == null) {
			return;
		}

		// Tries sizes 150, 147, 144 and so on. It stops at the first size whose layout is shorter
		// than the view, at size 0, or when the layout height is 0.
		do {
			// Create a new DynamicLayout with our paint (which has an adjusted text size)
			layout = new DynamicLayout(toDisplay, paint, getWidth(),
					Layout.Alignment.ALIGN_CENTER, 1, 1, true);


			// Check the bounds of the layout, reduce text size if it's too tall
			int layoutHeight = layout.getHeight();
			if (layoutHeight != 0) {
				// Uses >= so the text must be strictly shorter than the view.
				if (layoutHeight >= viewHeight && paint.getTextSize() > 0) {
					// Too tall, attempt again
					paint.setTextSize(paint.getTextSize() - AUTOSIZE_ATTEMPT_DEC);			    		
				} else {
					// Good to go!
					break;
				}
			} else {
				// Our height is no good, bail now.
				break;
			}	  

		} while(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (layout == null) {
			// If we don't have a layout, don't draw anything.
			return;
		}

		// Draw the text to the view's canvas
		layout.draw(canvas);
	}

	/**
	 * @return the text
	 */
	public CharSequence getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(CharSequence text) {
		// New text is only laid out on the next layout pass, which runs autosize.
		this.text = text;
	}
}
