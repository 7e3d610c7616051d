package it.rentaria.commons.widget.quickscroll;

/**
 * Gives position and indicator feedbacks to the scrollbar.
 *
 */
public interface Scrollable {
	/**
	 * Used by the scrollbar instance to position its handle. The scrolled view is scrollable to
	 * position <code>index</code>.
	 * 
	 * @param index
	 *        The first visible item index in the scrolled view viewport.
	 * @param maxCount
	 *        The maximum number of handle position.
	 * @return The handle index position
	 */
	public int getScrollPosition(int index, int maxCount);

	/**
	 * Callback method to be invoked to refresh scrollbar indicator while scrolling
	 * 
	 * @param index
	 *        The first visible item index in the scrolled view viewport.
	 * @param maxCount
	 *        the maximum number of managed objects (items, pages,...)
	 * @return The indicator text
	 */
	public String getIndicatorForPosition(int index, int maxCount);
}
