// Stand-ins for the game API's small value types (actors, menu entries, chat messages, worlds, structs, node tables, the main buffer).
package net.runelite.standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.runelite.api.Actor;
import net.runelite.api.ChatMessageType;
import net.runelite.api.HashTable;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.Menu;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.StructComposition;
import net.runelite.api.WidgetNode;
import net.runelite.api.World;
import net.runelite.api.WorldType;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;

final class StandInParts
{
	private StandInParts()
	{
	}

	abstract static class StandInActor implements Actor
	{
		final Scenario.ActorDef def;
		Actor interacting;

		StandInActor(Scenario.ActorDef def)
		{
			this.def = def;
		}

		@Override
		public String getName()
		{
			return def.name;
		}

		@Override
		public int getCombatLevel()
		{
			return def.combatLevel;
		}

		@Override
		public int getHealthScale()
		{
			return def.healthScale;
		}

		@Override
		public Actor getInteracting()
		{
			return interacting;
		}

		@Override
		public WorldPoint getWorldLocation()
		{
			return new WorldPoint(def.x, def.y, def.plane);
		}
	}

	static final class StandInPlayer extends StandInActor implements Player
	{
		StandInPlayer(Scenario.ActorDef def)
		{
			super(def);
		}
	}

	static final class StandInNpc extends StandInActor implements NPC
	{
		StandInNpc(Scenario.ActorDef def)
		{
			super(def);
		}
	}

	/** The actors around the local player; players() includes the local player. */
	static final class StandInWorldView implements WorldView
	{
		final List<Player> players = new ArrayList<>();
		final List<NPC> npcs = new ArrayList<>();

		@Override
		public Iterable<Player> players()
		{
			return players;
		}

		@Override
		public Iterable<NPC> npcs()
		{
			return npcs;
		}
	}

	static final class StandInMenuEntry implements MenuEntry
	{
		private final Scenario.EntryDef def;
		private final MenuAction type;
		private final StandInMenu sub;

		StandInMenuEntry(Scenario.EntryDef def)
		{
			this.def = def;
			MenuAction t = null;
			for (MenuAction a : MenuAction.values())
			{
				if (a.name().equals(def.type))
				{
					t = a;
				}
			}
			// A type name that matches no MenuAction leaves getType() null in this stub, whereas
			// RuneLite maps action ids it does not know to MenuAction.UNKNOWN.
			this.type = t;
			this.sub = def.sub == null ? null : new StandInMenu(entries(def.sub));
		}

		static MenuEntry[] entries(List<Scenario.EntryDef> defs)
		{
			MenuEntry[] out = new MenuEntry[defs.size()];
			for (int i = 0; i < out.length; i++)
			{
				out[i] = new StandInMenuEntry(defs.get(i));
			}
			return out;
		}

		@Override
		public String getOption()
		{
			return def.option;
		}

		@Override
		public String getTarget()
		{
			return def.target;
		}

		@Override
		public MenuAction getType()
		{
			return type;
		}

		@Override
		public int getIdentifier()
		{
			return def.identifier;
		}

		@Override
		public int getParam0()
		{
			return def.param0;
		}

		@Override
		public int getParam1()
		{
			return def.param1;
		}

		@Override
		public int getItemId()
		{
			return def.itemId;
		}

		@Override
		public int getWorldViewId()
		{
			return def.worldViewId;
		}

		@Override
		public boolean isDeprioritized()
		{
			return def.deprioritized;
		}

		@Override
		public boolean isForceLeftClick()
		{
			return def.forceLeftClick;
		}

		@Override
		public Menu getSubMenu()
		{
			return sub;
		}
	}

	static final class StandInMenu implements Menu
	{
		private final MenuEntry[] entries;

		StandInMenu(MenuEntry[] entries)
		{
			this.entries = entries;
		}

		@Override
		public MenuEntry[] getMenuEntries()
		{
			return entries.clone();
		}
	}

	static final class StandInMessage implements MessageNode
	{
		private final ChatMessageType type;
		private final String name;
		private final String value;
		private final int timestamp;

		StandInMessage(ChatMessageType type, String name, String value, int timestamp)
		{
			this.type = type;
			this.name = name;
			this.value = value;
			this.timestamp = timestamp;
		}

		@Override
		public ChatMessageType getType()
		{
			return type;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getValue()
		{
			return value;
		}

		@Override
		public int getTimestamp()
		{
			return timestamp;
		}
	}

	static final class StandInWorld implements World
	{
		int id;
		String address;
		String activity;
		int playerCount;
		EnumSet<WorldType> types = EnumSet.noneOf(WorldType.class);

		@Override
		public void setId(int id)
		{
			this.id = id;
		}

		@Override
		public void setAddress(String address)
		{
			this.address = address;
		}

		@Override
		public void setActivity(String activity)
		{
			this.activity = activity;
		}

		@Override
		public void setPlayerCount(int playerCount)
		{
			this.playerCount = playerCount;
		}

		@Override
		public void setTypes(EnumSet<WorldType> types)
		{
			this.types = EnumSet.copyOf(types);
		}
	}

	/** A struct's params: numbers and strings as the scenario gives them. */
	static final class StandInStruct implements StructComposition
	{
		private final Map<Integer, Object> params;

		StandInStruct(Map<Integer, Object> params)
		{
			this.params = params;
		}

		@Override
		public int getIntValue(int param)
		{
			Object v = params.get(param);
			return v instanceof Number ? ((Number) v).intValue() : -1;
		}

		@Override
		public String getStringValue(int param)
		{
			Object v = params.get(param);
			return v instanceof String ? (String) v : null;
		}
	}

	static final class StandInNode implements WidgetNode
	{
		private final int id;

		StandInNode(int id)
		{
			this.id = id;
		}

		@Override
		public int getId()
		{
			return id;
		}
	}

	static final class Table<T> implements HashTable<T>
	{
		private final List<T> nodes;

		Table(List<T> nodes)
		{
			this.nodes = nodes;
		}

		@Override
		public Iterator<T> iterator()
		{
			return nodes.iterator();
		}
	}

	/** The frame buffer: an int-pixel image of the canvas size. */
	static final class Buffer implements MainBufferProvider
	{
		final BufferedImage image;
		private final int[] pixels;

		Buffer(int width, int height)
		{
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		}

		@Override
		public int[] getPixels()
		{
			return pixels;
		}

		@Override
		public int getWidth()
		{
			return image.getWidth();
		}

		@Override
		public int getHeight()
		{
			return image.getHeight();
		}
	}
}
