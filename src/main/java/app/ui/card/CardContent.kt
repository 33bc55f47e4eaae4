/*
 * Holds a card's icon and label; the icon is given as a drawable resource id and is resolved with
 * the stored context's resources and theme.
 */
package app.ui.card

import android.content.Context
import android.graphics.drawable.Drawable

public class CardContent(context:Context) {
	
	private val context = context
	
	/**
	 * Icon and label stay null until set, so the primary constructor alone yields empty content.
	 */
	private var _icon:Drawable? = null;
	
	public val icon:Drawable?
		get() = _icon
	
	private var _label:String? = null
	
	public val label:String?
		get() = _label
	
	/**
	* @param icon drawable resource id of the icon
	* @param label label text
	*/
	constructor(context:Context, icon:Int, label:String): this(context) {
		setIcon(icon)
		setLabel(label)
	}
	
	public fun setIcon(icon: Int) {
		// Resolves at once, so an unknown id makes getDrawable throw here.
		_icon = context.getResources().getDrawable(icon, context.getTheme())
	}
	
	public fun setLabel(label: String) {
		_label = label
	}
	
}
