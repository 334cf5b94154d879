// Stand-in for the host game API's right-click menu entry.
package net.runelite.api;

public interface MenuEntry
{
	String getOption();

	String getTarget();

	MenuAction getType();

	int getIdentifier();

	int getParam0();

	int getParam1();

	int getItemId();

	int getWorldViewId();

	boolean isDeprioritized();

	boolean isForceLeftClick();

	Menu getSubMenu();
}
