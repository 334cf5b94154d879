// Stand-in for the host game API's interface widget: only the members the project calls.
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface Widget
{
	int getIndex();

	int getType();

	String getText();

	String[] getActions();

	int getTextColor();

	Widget setTextColor(int color);

	boolean isFilled();

	Widget setFilled(boolean filled);

	Widget setOpacity(int opacity);

	boolean isHidden();

	boolean isSelfHidden();

	Widget setHidden(boolean hidden);

	int getXPositionMode();

	Widget setXPositionMode(int mode);

	int getYPositionMode();

	Widget setYPositionMode(int mode);

	int getWidthMode();

	Widget setWidthMode(int mode);

	int getHeightMode();

	Widget setHeightMode(int mode);

	int getOriginalX();

	Widget setOriginalX(int x);

	int getOriginalY();

	Widget setOriginalY(int y);

	int getOriginalWidth();

	Widget setOriginalWidth(int width);

	int getOriginalHeight();

	Widget setOriginalHeight(int height);

	int getRelativeX();

	int getRelativeY();

	int getWidth();

	int getHeight();

	int getScrollHeight();

	Rectangle getBounds();

	Widget[] getDynamicChildren();

	Widget createChild(int index, int type);

	void revalidate();

	void revalidateScroll();
}
