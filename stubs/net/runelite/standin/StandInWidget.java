// Stand-in for a game interface widget: its layout values, the bounds revalidate() computes from its parent, and its children.
package net.runelite.standin;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import net.runelite.api.widgets.Widget;

/**
 * Position modes: 0 offset from the parent's left/top, 1 centred plus the offset, 2 offset from
 * the right/bottom. Size modes: 0 the value, 1 the parent's extent minus the value.
 */
final class StandInWidget implements Widget
{
	private final StandInClient client;
	final int id;
	private final int index;
	final StandInWidget parent;
	final List<StandInWidget> staticChildren = new ArrayList<>();
	private final List<StandInWidget> dynamicChildren = new ArrayList<>();
	private final int type;
	private String text;
	private String[] actions;
	private int textColor;
	private boolean filled;
	private int opacity;
	private boolean hidden;
	private int xMode;
	private int yMode;
	private int widthMode;
	private int heightMode;
	private int originalX;
	private int originalY;
	private int originalWidth;
	private int originalHeight;
	private int scrollHeight;
	// Laid out by revalidate().
	private int relativeX;
	private int relativeY;
	private int width;
	private int height;

	StandInWidget(StandInClient client, int id, int index, StandInWidget parent, int type)
	{
		this.client = client;
		this.id = id;
		this.index = index;
		this.parent = parent;
		this.type = type;
	}

	static StandInWidget of(StandInClient client, Scenario.WidgetDef d, StandInWidget parent)
	{
		StandInWidget w = new StandInWidget(client, d.id, d.id & 0xffff, parent, d.type);
		w.text = d.text;
		w.actions = d.actions == null ? null : d.actions.toArray(new String[0]);
		w.textColor = d.textColor;
		w.filled = d.filled;
		w.hidden = d.hidden;
		w.xMode = d.xMode;
		w.yMode = d.yMode;
		w.widthMode = d.widthMode;
		w.heightMode = d.heightMode;
		w.originalX = d.x;
		w.originalY = d.y;
		w.originalWidth = d.width;
		w.originalHeight = d.height;
		w.scrollHeight = d.scrollHeight;
		return w;
	}

	/** The parent's bounds on the canvas; a root lies on the whole canvas. */
	private Rectangle parentBounds()
	{
		return parent != null ? parent.getBounds()
			: new Rectangle(0, 0, client.getCanvasWidth(), client.getCanvasHeight());
	}

	private static int size(int mode, int value, int parentExtent)
	{
		return mode == 1 ? parentExtent - value : value;
	}

	private static int position(int mode, int value, int extent, int parentExtent)
	{
		switch (mode)
		{
			case 1:
				return (parentExtent - extent) / 2 + value;
			case 2:
				return parentExtent - extent - value;
			default:
				return value;
		}
	}

	@Override
	public void revalidate()
	{
		Rectangle p = parentBounds();
		width = Math.max(0, size(widthMode, originalWidth, p.width));
		height = Math.max(0, size(heightMode, originalHeight, p.height));
		relativeX = position(xMode, originalX, width, p.width);
		relativeY = position(yMode, originalY, height, p.height);
		for (StandInWidget c : staticChildren)
		{
			c.revalidate();
		}
		for (StandInWidget c : dynamicChildren)
		{
			c.revalidate();
		}
	}

	@Override
	public void revalidateScroll()
	{
		revalidate();
	}

	@Override
	public Rectangle getBounds()
	{
		Rectangle p = parent != null ? parent.getBounds() : new Rectangle(0, 0, 0, 0);
		return new Rectangle(p.x + relativeX, p.y + relativeY, width, height);
	}

	List<StandInWidget> dynamicChildren()
	{
		return dynamicChildren;
	}

	@Override
	public Widget[] getDynamicChildren()
	{
		return dynamicChildren.toArray(new Widget[0]);
	}

	@Override
	public Widget createChild(int index, int type)
	{
		int at = index < 0 ? dynamicChildren.size() : index;
		StandInWidget c = new StandInWidget(client, id, at, this, type);
		if (at < dynamicChildren.size())
		{
			dynamicChildren.set(at, c);
		}
		else
		{
			while (dynamicChildren.size() < at)
			{
				dynamicChildren.add(null);
			}
			dynamicChildren.add(c);
		}
		return c;
	}

	/** Whether the widget holds the canvas point and is shown. */
	boolean contains(int x, int y)
	{
		return !isHidden() && getBounds().contains(x, y);
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public String getText()
	{
		return text;
	}

	Widget setText(String text)
	{
		this.text = text;
		return this;
	}

	@Override
	public String[] getActions()
	{
		return actions;
	}

	Widget setActions(String... actions)
	{
		this.actions = actions;
		return this;
	}

	@Override
	public int getTextColor()
	{
		return textColor;
	}

	@Override
	public Widget setTextColor(int color)
	{
		textColor = color;
		return this;
	}

	@Override
	public boolean isFilled()
	{
		return filled;
	}

	@Override
	public Widget setFilled(boolean filled)
	{
		this.filled = filled;
		return this;
	}

	int getOpacity()
	{
		return opacity;
	}

	@Override
	public Widget setOpacity(int opacity)
	{
		this.opacity = opacity;
		return this;
	}

	@Override
	public boolean isHidden()
	{
		return hidden || parent != null && parent.isHidden();
	}

	@Override
	public boolean isSelfHidden()
	{
		return hidden;
	}

	@Override
	public Widget setHidden(boolean hidden)
	{
		this.hidden = hidden;
		return this;
	}

	@Override
	public int getXPositionMode()
	{
		return xMode;
	}

	@Override
	public Widget setXPositionMode(int mode)
	{
		xMode = mode;
		return this;
	}

	@Override
	public int getYPositionMode()
	{
		return yMode;
	}

	@Override
	public Widget setYPositionMode(int mode)
	{
		yMode = mode;
		return this;
	}

	@Override
	public int getWidthMode()
	{
		return widthMode;
	}

	@Override
	public Widget setWidthMode(int mode)
	{
		widthMode = mode;
		return this;
	}

	@Override
	public int getHeightMode()
	{
		return heightMode;
	}

	@Override
	public Widget setHeightMode(int mode)
	{
		heightMode = mode;
		return this;
	}

	@Override
	public int getOriginalX()
	{
		return originalX;
	}

	@Override
	public Widget setOriginalX(int x)
	{
		originalX = x;
		return this;
	}

	@Override
	public int getOriginalY()
	{
		return originalY;
	}

	@Override
	public Widget setOriginalY(int y)
	{
		originalY = y;
		return this;
	}

	@Override
	public int getOriginalWidth()
	{
		return originalWidth;
	}

	@Override
	public Widget setOriginalWidth(int width)
	{
		originalWidth = width;
		return this;
	}

	@Override
	public int getOriginalHeight()
	{
		return originalHeight;
	}

	@Override
	public Widget setOriginalHeight(int height)
	{
		originalHeight = height;
		return this;
	}

	@Override
	public int getRelativeX()
	{
		return relativeX;
	}

	@Override
	public int getRelativeY()
	{
		return relativeY;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getScrollHeight()
	{
		return scrollHeight;
	}
}
