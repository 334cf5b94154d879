// Stand-in for the game's starting state: the JSON scenario file read by StandInClient (-Dstandin.scenario=FILE).
package net.runelite.standin;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The scenario as Gson reads it. Every part is optional; an absent part reads as empty.
 */
final class Scenario
{
	int revision;
	int world;
	int loginIndex = 10;
	String displayName;
	boolean resized;
	int topLevelInterface = -1;
	List<Integer> interfaces = new ArrayList<>();
	Map<Integer, Integer> varbits = new LinkedHashMap<>();
	Map<Integer, Integer> varps = new LinkedHashMap<>();
	Map<Integer, Integer> varcs = new LinkedHashMap<>();
	/** Skill name to {boosted, real}. */
	Map<String, Level> skills = new LinkedHashMap<>();
	int runEnergy;
	int cameraYaw;
	ActorDef localPlayer;
	List<ActorDef> players = new ArrayList<>();
	List<ActorDef> npcs = new ArrayList<>();
	List<MessageDef> messages = new ArrayList<>();
	List<EntryDef> menuEntries = new ArrayList<>();
	List<WidgetDef> widgets = new ArrayList<>();
	/** Struct id to its params (param id to a number or a string). */
	Map<Integer, Map<Integer, Object>> structs = new LinkedHashMap<>();
	List<EventDef> events = new ArrayList<>();

	static final class Level
	{
		int boosted;
		int real;
	}

	static final class ActorDef
	{
		String name;
		int combatLevel;
		int healthScale;
		int x;
		int y;
		int plane;
		/** "local", "player:N" or "npc:N" (index into the lists), or absent. */
		String interacting;
	}

	static final class MessageDef
	{
		String type;
		String name;
		String value;
	}

	static final class EntryDef
	{
		String option;
		String target;
		String type;
		int identifier;
		int param0;
		int param1;
		int itemId = -1;
		int worldViewId = -1;
		boolean deprioritized;
		boolean forceLeftClick;
		List<EntryDef> sub;
	}

	static final class WidgetDef
	{
		int id;
		Integer parent;
		int type;
		int x;
		int y;
		int width;
		int height;
		int xMode;
		int yMode;
		int widthMode;
		int heightMode;
		boolean hidden;
		String text;
		List<String> actions;
		int textColor;
		boolean filled;
		int scrollHeight;
		List<WidgetDef> children;
	}

	static final class EventDef
	{
		/** "connectionLost". */
		String type;
		/** Fires once, this long after the client last reached LOGGED_IN. */
		long afterLoginMs;
	}

	/** Reads the file named by the property, or an empty scenario when none is named. */
	static Scenario load(String file)
	{
		if (file == null || file.isEmpty())
		{
			return new Scenario();
		}
		try (Reader r = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8))
		{
			Scenario s = new Gson().fromJson(r, Scenario.class);
			return s == null ? new Scenario() : s;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot read scenario " + file, e);
		}
	}
}
