// Stand-in for the host game API's client interface: only the members the project calls.
package net.runelite.api;

import java.awt.Canvas;
import net.runelite.api.widgets.Widget;

public interface Client
{
	Canvas getCanvas();

	int getCanvasWidth();

	int getCanvasHeight();

	int getViewportXOffset();

	int getViewportYOffset();

	int getViewportWidth();

	int getViewportHeight();

	GameState getGameState();

	int getLoginIndex();

	String getLauncherDisplayName();

	void setUsername(String username);

	void setPassword(String password);

	int getRevision();

	int getWorld();

	World createWorld();

	void changeWorld(World world);

	int getFPS();

	int getGameCycle();

	int getTickCount();

	void setUnlockedFps(boolean unlock);

	void setUnlockedFpsTarget(int fps);

	boolean isGpu();

	MainBufferProvider getBufferProvider();

	boolean isResized();

	int getCameraYaw();

	int getEnergy();

	int getBoostedSkillLevel(Skill skill);

	int getRealSkillLevel(Skill skill);

	int getVarbitValue(int varbit);

	int getVarpValue(int varp);

	int getVarcIntValue(int varc);

	Player getLocalPlayer();

	WorldView getTopLevelWorldView();

	Iterable<MessageNode> getMessages();

	MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender);

	Widget getWidget(int id);

	int getTopLevelInterfaceId();

	HashTable<WidgetNode> getComponentTable();

	StructComposition getStructComposition(int id);

	void runScript(Object... args);

	void menuAction(int p0, int p1, MenuAction action, int id, int itemId, String option, String target);

	MenuEntry[] getMenuEntries();

	boolean isMenuOpen();

	boolean isMenuScrollable();

	int getMenuX();

	int getMenuY();

	int getMenuWidth();

	int getMenuHeight();

	Point getMouseCanvasPosition();
}
