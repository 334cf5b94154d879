package unnamed;

final class EntityMasks
{
	private EntityMasks()
	{
	}

	/**
	 * Reads the update block of each entity queued in client.updateIds, in queue order: a mask
	 * byte, then for mask bit 1 a two-byte animation id (65535 for none).
	 */
	static void read(Scene scene, ByteStream buffer, int guard)
	{
		for (int i = 0; i < client.updateCount * -1231125889; i++)
		{
			Entity entity = (Entity) EntityTables.get(scene.entities, client.updateIds[i]);
			int mask = buffer.readUnsignedByte();
			if ((mask & 1) != 0)
			{
				int animation = buffer.readUnsignedShort();
				entity.animation = animation == 65535 ? -1 : animation;
			}
		}
	}
}
