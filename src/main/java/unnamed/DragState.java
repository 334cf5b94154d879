/*
 * Holds the widget being dragged in one static field.
 */
package unnamed;

final class DragState
{
	static Widget draggedWidget;

	private DragState()
	{
	}
}
