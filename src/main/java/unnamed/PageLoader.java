/*
 * Builds pages for the PageFactory interface, with each create method handing out a fresh
 * SimplePage, and decodes an entity update packet for a scene. readEntityUpdates reads a
 * bit-packed section in three passes: it reads changes to entities already active, then new
 * entities until an end id or too little data, then ends bit access for EntityMasks.read.
 * Afterwards it resets entities still marked for removal and checks that the whole packet was
 * consumed. State is shared through client, whose removalIds, updateIds and their counters are
 * reset at the start and filled while reading.
 */
package unnamed;

import java.io.IOException;

public class PageLoader implements PageFactory {

	static CacheHolder cacheHolder;

	public static final String DOB_UPDATE_MESSAGE = "Updating date of birth...";

	static final int DEFAULT_VALUE = -3407872;

	@Override
	public Page createPage() {
		return new SimplePage();
	}

	@Override
	public Page createPageFor(final int streamId) {
		try {
			return new SimplePage();
		} catch (RuntimeException e) {
			// Failures are wrapped by ErrorReporter with a tag naming this method.
			throw ErrorReporter.wrap(e, "ug.ax(" + ')');
		}
	}

	public static long fileLength(final FileStream stream) throws IOException {
		// Returns the length of the stream's underlying file; an IOException passes to the caller.
		return stream.file.length();
	}

	@Override
	public Page createSecondaryPage() {
		return new SimplePage();
	}

	@Override
	public Page createTertiaryPage() {
		return new SimplePage();
	}

	@Override
	public Page createQuaternaryPage() {
		return new SimplePage();
	}

	public static void updateIndex(final ValueTable table, final int i, final float val) {
		// a null table makes this call throw a NullPointerException
		if (table == null) {
			table.setValue(i, val);
			return;
		}

		// Looks up the slot for i and val, then sets table.current from ValueTable.values at that
		// slot, scaled by a constant.
		int index = table.indexOf(i, val, 127, (byte) -110);
		table.current = (ValueTable.values[index]) * -1809985877;
	}

	PageLoader() {

	}

	static void setMapMode(final int mode) {
		try {
			// The mode argument is not read; client.alternateMode alone decides which value
			// MapMode.set receives.
			if (client.alternateMode) {
				MapMode.set(38, (byte) 0);
			} else {
				MapMode.set(40, (byte) 0);
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "ug.ar(" + ')');
		}
	}

	/**
	 * Runs client.preReadEntityUpdates before the decode and client.postReadEntityUpdates after
	 * it. A b of 8 or more makes most steps throw IllegalStateException, while some steps call the
	 * post hook and return early.
	 */
	static final void readEntityUpdates(final Scene scene, final boolean bUseLocalCoordinates, final BitBuffer buffer,
			final byte b) {

		client.preReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
		try {
			// Both counters are zeroed so the lists hold only this packet's ids; the drop loop at
			// the end reads removalCount.
			client.removalCount = 0;
			client.updateCount = 0;

			buffer.startBitAccess(2012661028);
			// The 8-bit count of entities the packet covers from the current active list, 0 to
			// 255.
			int range = buffer.readBits(8, 532414700);

			// entities beyond the sent count are marked for removal
			if (range < scene.activeIds.size(871311613)) {

				if (b >= 8) {
					throw new IllegalStateException();
				}

				for (int i = range; i < scene.activeIds.size(871311613); i++) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					int id = IdLists.get(scene.activeIds, i, -1433845940);
					client.removalIds[(client.removalCount += 1967061079) * -1310887065 - 1] = id;
					Entity entity = (Entity) EntityTables.get(scene.entities, id);
					entity.pendingRemoval = true;
				}
			}

			// A count above the active list size cannot be matched to known entities, so the
			// packet is rejected.
			if (range > scene.activeIds.size(871311613)) {
				throw new RuntimeException("");
			}

			// The active list is rebuilt below: each kept or moved entity is re-added in order, so
			// removed ones drop out.
			scene.activeIds.clear(-149764140);

			// known entities: kept, moved or removed
			for (int i = 0; i < range; i++) {

				if (b >= 8) {
					throw new IllegalStateException();
				}

				int id = IdLists.get(scene.activeIds, i, -553437334);
				Entity entity = (Entity) EntityTables.get(scene.entities, id);

				// A 0 bit means no change: the entity stays active and is not queued for an
				// update.
				if (0 == buffer.readBits(1, -534962076)) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					IdLists.add(scene.activeIds, id, (byte) 86);
				} else {
					// Two bits choose the change: 0 queues an update only, 1 adds one normal step,
					// 2 adds one slow or two fast steps, and 3 removes the entity.
					int type = buffer.readBits(2, 1320710993);
					if (type == 0) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						IdLists.add(scene.activeIds, id, (byte) 57);

						client.updateIds[(client.updateCount -= 247775873) * -1231125889 - 1] = id;
					} else if (1 == type) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						IdLists.add(scene.activeIds, id, (byte) -15);

						// Each step value is a 3-bit field from 0 to 7; a following bit of 1
						// queues the entity for an update.
						entity.addStep(buffer.readBits(3, 881599500), StepType.normal, -750107145);
						if (1 == buffer.readBits(1, 1844037608)) {

							if (b >= 8) {
								throw new IllegalStateException();
							}

							client.updateIds[(client.updateCount -= 247775873) * -1231125889 - 1] = id;
						}
					} else if (type == 2) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						IdLists.add(scene.activeIds, id, (byte) -40);
						if (buffer.readBits(1, -1922715432) == 1) {

							if (b >= 8) {
								throw new IllegalStateException();
							}

							entity.addStep(buffer.readBits(3, 2136976703), StepType.fast, -1089145563);
							entity.addStep(buffer.readBits(3, 1313342233), StepType.fast, -1455579537);
						} else {

							entity.addStep(buffer.readBits(3, -34994021), StepType.slow, 103085471);
						}
						if (buffer.readBits(1, -1414866594) == 1) {

							if (b >= 8) {
								throw new IllegalStateException();
							}

							client.updateIds[(client.updateCount -= 247775873) * -1231125889 - 1] = id;
						}
					} else if (3 == type) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						// Type 3 leaves the entity out of the rebuilt active list and marks it for
						// the final drop loop.
						client.removalIds[(client.removalCount += 1967061079) * -1310887065 - 1] = id;
						entity.pendingRemoval = true;
					}
				}
			}

			// newly added entities, until the end marker or too few bits remain
			while (true) {
				int idBits = 16;
				int idLimit = 1 << idBits;

				// Stops when fewer than 28 bits remain (a 16-bit id plus 12), so trailing padding
				// is not read as an entity.
				if (buffer.bitsRemaining(-2059386119 * client.packet.length, 1583206047) < idBits + 12) {

					if (b >= 8) {
						client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
						return;
					}
					break;
				}

				int id = buffer.readBits(idBits, 1199934536);

				// An id of 65535, with all 16 bits set, is the end marker.
				if (idLimit - 1 == id) {
					break;
				}

				boolean bEntityCreated = false;

				Entity entity = (Entity) EntityTables.get(scene.entities, id);

				if (entity == null) {
					entity = new Entity(id);

					EntityTables.put(scene.entities, entity, id);
					bEntityCreated = true;
				}

				IdLists.add(scene.activeIds, id, (byte) -91);
				// Clearing the mark here means an entity marked earlier in this packet but added
				// again survives the final drop loop.
				entity.pendingRemoval = false;
				entity.lastCycle = 1009194657 * scene.cycle;
				int xOffset = 0;

				if (bUseLocalCoordinates) {

					if (b >= 8) {
						client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
						return;
					}

					xOffset = buffer.readBits(8, 759708481);
					// Sign-extends the 8-bit offset to the range -128..127; for example, 200
					// becomes 200 - 256 = -56.
					if (xOffset > 127) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						xOffset -= 256;
					}
				} else {
					xOffset = buffer.readBits(6, 1663717);
					// Sign-extends the 6-bit offset to the range -32..31; for example, 40 becomes
					// 40 - 64 = -24.
					if (xOffset > 31) {

						if (b >= 8) {
							client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
							return;
						}
						xOffset -= 64;
					}
				}

				// Three bits index client.speeds, so only its first eight entries are reachable;
				// the speed is applied only to newly created entities.
				int speed = client.speeds[buffer.readBits(3, 345562428)];
				if (bEntityCreated) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					entity.currentSpeed = (entity.baseSpeed = speed * -907261949) * 321046131;
					SpeedUpdater.update(entity, -1557992215 * entity.currentSpeed, 430760227);
				}

				if (1 == buffer.readBits(1, -1537065035)) {
					if (b >= 8) {
						throw new IllegalStateException();
					}

					client.updateIds[(client.updateCount -= 247775873) * -1231125889 - 1] = id;
				}

				int typeBits = buffer.readBits(2, 736162160);
				// The 2-bit type picks, from BitWidths.definitionBits, how many bits the
				// definition id takes.
				EntityDefinition definition = DefinitionLoader.load(buffer.readBits(BitWidths.definitionBits[typeBits], -2074336269), -1672341714);
				entity.setDefinition(definition);
				entity.definition = definition;

				boolean hasFace = false;

				if (buffer.readBits(1, -616090239) == 1) {

					if (b >= 8) {
						client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
						return;
					}

					hasFace = true;
				}

				if (hasFace) {
					if (b >= 8) {
						throw new IllegalStateException();
					}

					int faceBits = buffer.readBits(2, -1103025892);
					// The face value is read only to advance the buffer and is not stored.
					buffer.readBits(BitWidths.faceBits[faceBits], 758975837);
				}

				boolean forceTeleport = buffer.readBits(1, 1816698948) == 1;
				int yOffset = 0;

				if (bUseLocalCoordinates) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					yOffset = buffer.readBits(8, 119241490);
					if (yOffset > 127) {

						if (b >= 8) {
							throw new IllegalStateException();
						}

						yOffset -= 256;
					}
				} else {
					yOffset = buffer.readBits(6, 750179940);
					if (yOffset > 31) {

						if (b >= 8) {
							client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
							return;
						}
						yOffset -= 64;
					}
				}
				EntitySetup.applyDefinition(entity, 112001035);

				if (377322299 * entity.speedFactor == 0) {
					entity.baseSpeed = 0;
				}

				boolean teleported = true;

				if (!forceTeleport) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					// Without the force bit, teleported is true only for a newly created entity.
					teleported = bEntityCreated != false;
				}


				// The position is the local origin plus the signed offsets; an x offset of -24
				// lands 24 units below the origin x.
				entity.moveTo(((LocalOriginX.baseX * -1857106571)) + xOffset, yOffset + (LocalOriginY.baseY * -2063726455), teleported, 1069688913);

				if (bEntityCreated) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					// Only new entities are added to the scene, since existing ones are already in
					// it.
					scene.addEntity(entity, 1527909127);
				}
			}

			// Bit access is ended before EntityMasks.read works on the same buffer.
			buffer.endBitAccess(-422016234);

			EntityMasks.read(scene, buffer, 2145355170);

			// drop entities that stayed marked for removal
			for (int i = 0; i < -1310887065 * client.removalCount; i++) {

				if (b >= 8) {
					throw new IllegalStateException();
				}

				int id = client.removalIds[i];
				Entity entity = (Entity) EntityTables.get(scene.entities, id);

				// Only entities still marked lose their definition and are reset.
				if (entity.pendingRemoval) {

					if (b >= 8) {
						throw new IllegalStateException();
					}

					entity.setDefinition(null);
					entity.definition = null;
					entity.reset();
				}
			}

			// The read position must equal the packet length; otherwise the method throws with
			// both values joined by the separator.
			if (client.packet.length * -2059386119 != -2108739579 * buffer.position) {

				if (b >= 8) {
					throw new IllegalStateException();
				}

				throw new RuntimeException(
						-2108739579 * buffer.position + TextConstants.separator + -2059386119 * client.packet.length);
			}

			client.postReadEntityUpdates(scene, bUseLocalCoordinates, buffer, b);
		} catch (RuntimeException e) {
			// Any runtime failure in the decode is wrapped with a tag naming this method.
			throw ErrorReporter.wrap(e, "ug.ej(" + ')');
		}
	}

}
