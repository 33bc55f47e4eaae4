/*
 * Describes a set of cards by position: subclasses give the count and each position's content, and
 * may override hooks that bind the label, its layout and the card view, plus elevation, background
 * color, enabled state and selectability.
 */
package app.ui.card

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

public abstract class CardStyle {
	
	abstract fun getCount(): Int
	
	abstract fun createItem(ctx:Context, position:Int): CardContent
	
	open fun onBindLabel(ctx:Context, position:Int, label:TextView) {
		// override in child class
	}
	
	open fun onBindLabelLayout(ctx:Context, position:Int, label:LinearLayout) {
		// override in child class
	}
	
	open fun onBindCard(ctx:Context, position:Int, card:View) {
		// override in child class
	}
	
	open fun getCardElevation(): Float {
		return 0.0F
	}
	
	open fun getBackgroundColor(position:Int): Int {
		// By default every position is opaque light gray.
		return Color.argb(0xFF, 192, 192, 192)
	}
	
	open fun isEnabledAt(position:Int): Boolean {
		return true
	}
	
	open fun isSelectable(): Boolean {
		return true
	}
	
}
