package unnamed;

class Area
{
	int size;
	int x;
	int y;

	/**
	 * Puts the dropped widget at the drop point.
	 */
	static void drop(Widget widget, int x, int y, int guard)
	{
		widget.x = x;
		widget.y = y;
	}
}
