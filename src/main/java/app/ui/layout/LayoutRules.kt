/*
 * Static helper that removes all six parent-alignment rules (top, bottom, left, right, start, end)
 * from RelativeLayout parameters, so a fresh alignment can be set without earlier rules remaining.
 */
package app.ui.layout

import android.widget.RelativeLayout

public abstract class LayoutRules {
	
	companion object {
		
		@JvmStatic
		public fun clearAlignmentRules(params: RelativeLayout.LayoutParams) {
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
			params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
			params.removeRule(RelativeLayout.ALIGN_PARENT_START)
			params.removeRule(RelativeLayout.ALIGN_PARENT_END)
		}
		
	}
	
}
