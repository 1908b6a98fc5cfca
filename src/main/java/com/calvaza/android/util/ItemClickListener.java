package com.calvaza.android.util;

/**
 * Callback for item clicks.
 * 
 *
 */
public interface ItemClickListener {

	/**
	 * Override this method and implement your tasks
	 * what you required in your Activity.
	 * this method will be callback when item clicks.
	 * 
	 * @param position position of the clicked item
	 * */
	void onItemClick(int position);
}
