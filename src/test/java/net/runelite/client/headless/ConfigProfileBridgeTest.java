/*
 * Checks the profile bridge before and after init. Before init it reports unavailable. After init
 * it lists the profiles read from a profiles.json file under a temporary home. A switch is first
 * only accepted, and it is applied once the client thread runs its queue. The test writes the
 * file, then runs the body on fresh classes with user.home set to the temp dir.
 */
package net.runelite.client.headless;

import static net.runelite.client.headless.FreshClasses.q;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ProfileManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigProfileBridgeTest
{
	@TempDir
	Path dir;

	@Test
	void listsTheProfilesAndSwitchesOnTheClientThread() throws Throwable
	{
		Files.createDirectories(dir.resolve(".runelite/profiles"));
		Files.writeString(dir.resolve(".runelite/profiles/profiles.json"),
			q("[{'id':3,'name':'default','active':true},{'id':7,'name':'pvm','sync':true}]"));
		// Fresh classes are used so that anything reading user.home only once picks up the temp
		// dir.
		FreshClasses.run(getClass(), "profiles", "user.home=" + dir);
	}

	static void profiles() throws Exception
	{
		// Before init the bridge has no managers, so both calls answer that it is unavailable.
		assertEquals(q("{'available':false}"), ConfigProfileBridge.getProfilesJson());
		assertEquals(q("{'ok':false,'error':'unavailable'}"), ConfigProfileBridge.switchProfile(7));

		ProfileManager pm = new ProfileManager();
		ConfigManager cm = new ConfigManager(pm);
		ClientThread ct = new ClientThread();
		ConfigProfileBridge.init(cm, pm, ct);
		// The two %b slots take the active flags of profile 3 and profile 7, in that order; sync
		// and internal, which the file leaves out for profile 3, come out false.
		String profiles = q("{'available':true,'profiles':[{'id':3,'name':'default','active':%b,'sync':false,"
			+ "'internal':false},{'id':7,'name':'pvm','active':%b,'sync':true,'internal':false}]}");
		assertEquals(String.format(profiles, true, false), ConfigProfileBridge.getProfilesJson());

		// An ok answer only means the switch was queued, so the active flags stay as they were.
		assertEquals(q("{'ok':true}"), ConfigProfileBridge.switchProfile(7));
		// nothing changes until the client thread runs the apply step
		Thread.sleep(200);
		assertEquals(String.format(profiles, true, false), ConfigProfileBridge.getProfilesJson());
		// Each poll runs the queued client-thread tasks, then checks whether profile 7 is now the
		// config manager's profile; the wait fails after 5 s.
		FreshClasses.await(() ->
		{
			ct.runQueued();
			return cm.getProfile().getId() == 7;
		}, 5000);
		assertEquals(String.format(profiles, false, true), ConfigProfileBridge.getProfilesJson());

		// A second switch to the profile that is now active is refused, and id 99 is refused
		// because it is not among the listed profiles.
		assertEquals(q("{'ok':false,'error':'already-active'}"), ConfigProfileBridge.switchProfile(7));
		assertEquals(q("{'ok':false,'error':'unknown'}"), ConfigProfileBridge.switchProfile(99));
	}
}
