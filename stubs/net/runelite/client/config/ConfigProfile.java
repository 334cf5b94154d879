// Stand-in for the host client's configuration profile.
package net.runelite.client.config;

/**
 * One named set of settings; {@link ProfileManager} keeps the list, {@link ConfigManager} the values.
 */
public class ConfigProfile
{
	private long id;
	private String name;
	private boolean sync;
	private boolean internal;
	private boolean active;

	public ConfigProfile(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSync()
	{
		return sync;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
