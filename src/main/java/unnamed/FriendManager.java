/*
 * Keeps the local friend and ignore lists, checks names before friend or ignore requests go to the
 * server, and posts chat notices for friend log-ins and log-outs. Add and remove paths first build
 * a Username bound to the shared NameContext and drop anything that fails isValid. They then run
 * the list-limit, self, duplicate and cross-list checks before queuing a packet on
 * client.packetWriter. Removals also post a RemovedFriend event and refresh the list UI. The state
 * field is cleared to zero by the reset paths, set by readFriends and setState, and read through
 * the isConnected variants.
 */
package unnamed;

import net.runelite.api.Friend;
import net.runelite.api.Ignore;
import net.runelite.api.events.RemovedFriend;

/**
 * Owns one FriendList and one IgnoreList, built together in the constructor on the same
 * NameContext. Every Username made here uses that context too, so names are compared under the
 * same rules the lists use.
 */
public class FriendManager {
	/**
	 * Load-state constants. The state field is multiplied before it is compared with STATE_LOADED,
	 * so the raw field is not one of these values.
	 */
	static final int STATE_LOADED = 2;
	static final int STATE_LOADING = 1;
	static final int STATE_EMPTY = 0;
	static final String MAX = "max";
	/**
	 * Friend entries. It also holds loginUpdates, the queue of pending log-in and log-out notices
	 * that the expireOldEntries variants drain.
	 */
	public final FriendList friends;
	public final IgnoreList ignores;
	/**
	 * Starts at zero and goes back to zero in reset, resetLists and clearLists. readFriends and
	 * setState write fixed values, and the isConnected variants read it.
	 */
	int state = 0;
	/**
	 * Shared name context. Each Username built in this class is built with it, so validity and
	 * equality checks match the lists' own lookups.
	 */
	final NameContext context;

	/**
	 * Checks run in a fixed order, and the first one that fails stops the call. A null or invalid
	 * name is dropped silently. Next come a full ignore list, the local player's own name, a name
	 * already ignored and a name on the friend list, each with its own chat message. Only a name
	 * that passes all of them reaches IgnoreActions.addIgnore.
	 */
	final void addIgnore(String name, int guard) {
		try {
			// guard is an integrity value; unexpected values throw or return early
			if (name == null) {
				if(guard == 369348072) {
					throw new IllegalStateException();
				}

				return;
			}

			Username username = new Username(name, this.context);
			if (!username.isValid(-1465950715)) {
				if(guard == 369348072) {
					throw new IllegalStateException();
				}

				return;
			}

			// The list-limit check comes before the self and duplicate checks, so on a full list
			// only the list-full message is shown, whatever the name is.
			if (this.isIgnoreListFull(-1539392666)) {
				if(guard == 369348072) {
					return;
				}

				GameMessages.show(Strings.ignoreListFull, -1392470787);
				return;
			}

			// The local username can be null, for example before it is known, and then the self
			// check is skipped.
			Username localName = ClientHolder.instance.getLocalUsername((byte) 54);
			if (null != localName) {
				if(guard == 369348072) {
					throw new IllegalStateException();
				}

				if (localName.equals(username)) {
					GameMessages.show(Strings.cannotIgnoreSelf, -1629133436);
					return;
				}
			}

			if (this.isIgnored(username, -1169560667)) {
				if(guard == 369348072) {
					throw new IllegalStateException();
				}

				GameMessages.show(name + Strings.alreadyIgnored, -1084054989);
			} else {
				// isBlockedName is also true for the local name, but that case has already
				// returned above. Here it only fires for a name on the friend list, so one name
				// cannot be on both lists.
				if(isBlockedName(this, username, false, 634475743)) {
					if(guard == 369348072) {
						throw new IllegalStateException();
					}
					else {
						GameMessages.show(Strings.onFriendListPrefix + name + Strings.onFriendListSuffix, -294092764);
						return;
					}
				}
				// The ignore list is not changed here. The raw typed name, not the Username, goes
				// to IgnoreActions.addIgnore.
				IgnoreActions.addIgnore(name, 270241645);
			}
		} catch (RuntimeException e) {
			// Any RuntimeException is rethrown through ErrorReporter.wrap with a fixed label, so
			// callers see the wrapped exception, not the first one.
			throw ErrorReporter.wrap(e, "af.af(" + ')');
		}
	}

	/**
	 * Called repeatedly to drain notices that are old enough. Each entry more than five seconds
	 * old gets at most one chat line of type 5 with an empty sender and is then unlinked. Newer
	 * entries stay for a later pass.
	 */
	final void expireOldEntries() {
		FriendLoginUpdate update;
		for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
			// notices older than five seconds are shown and dropped
			if (update.time * -569547821 < Time.currentTimeMillis(214717817) / 1000L - 5L) {
				// A positive world gives the logged-in text and a world of 0 the logged-out text.
				// A negative world shows nothing, but the entry is still unlinked below.
				if (update.world > 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedIn, 1900323837);

                }

                if (update.world == 0) {
                    ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 2138122131);

                }

				update.unlink();
            }
        }
    }

	/**
	 * Routes a click at (x, y). While a widget is being dragged and isWidgetValid rejects it, the
	 * click does not go on. If the drag target holds anything, the widget is dropped at the click
	 * point first. In every other case the click is forwarded to handleClick.
	 */
	static void handleWorldClick(int x, int y, byte guard) {
		try {
			if (DragState.draggedWidget != null) {
				if(guard != 3) {
					throw new IllegalStateException();
				}

				if (!ClientHolder.instance.isWidgetValid(DragState.draggedWidget.id * 1462548685, DragState.draggedWidget.childIndex, 748612739)) {
					// With an empty drag target the drag is left as it is, and the click is still
					// consumed by the return below.
					if (client.dragTarget.count * -1418998637 > 0) {
						if(guard != 3) {
							throw new IllegalStateException();
						}

						Area.drop(DragState.draggedWidget, x, y, 1071044076);
						// draggedWidget is cleared before resetDrag, so nothing left by the reset
						// still sees the dropped widget.
						DragState.draggedWidget = null;
						client.resetDrag(-1);
                    }

					return;
                }

				if(guard != 3) {
					throw new IllegalStateException();
				}
            }

			ClientHolder.instance.handleClick(x, y, (byte) -128);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.fx(" + ')');
		}
	}

	/**
	 * Builds a nameWithValue packet from a name and an int. The declared length is the name's
	 * encoded length plus one, while the name-only packets in this class declare the bare encoded
	 * length.
	 */
	static final void sendFriendIndexPacket(String name, int value) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameWithValue, client.packetWriter.cipher, 2087554705);
		// The length is written before the string, so it comes from StringUtil.encodedLength and
		// not from the raw String length.
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -67) + 1, -866205029);
		packet.buffer.writeString(name, 1244423992);
		packet.buffer.writeValue(value, 2122826220);
		// Queuing only hands the packet to the shared packetWriter. This method does not touch the
		// friend or ignore lists.
		client.packetWriter.queuePacket(packet, (byte) -9);
	}

	/**
	 * Name-only packet: a length prefix equal to the encoded name length, followed by the name.
	 */
	static final void sendNamePacket(String name) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameOnly, client.packetWriter.cipher, 1883073927);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -107), -2036293514);
		packet.buffer.writeString(name, 913327363);
		client.packetWriter.queuePacket(packet, (byte) -41);
	}

	/**
	 * A null username is false. Otherwise the result is true only when the ignore list contains
	 * the name, under the list's own comparison.
	 */
	final boolean isIgnored(Username username, int guard) {
		try {
			if (username == null) {
				if(guard >= -559491171) {
					throw new IllegalStateException();
				}

				return false;
			}

			if (this.ignores.contains(username, (byte) -24)) {
				if(guard >= -559491171) {
					throw new IllegalStateException();
				}

				return true;
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.aj(" + ')');
		}

		return false;
    }

	/**
	 * Runs in the same style as addIgnore, with one more check. A null or invalid name is dropped.
	 * A full list, the local name, a name already counted as a friend and an ignored name each
	 * stop the call with a message. Only a name that passes all of them becomes a friendAdd
	 * packet.
	 */
	final void addFriend(String name, int guard) {
		try {
			if (null == name) {
				return;
			}

			Username username = new Username(name, this.context);
			if (!username.isValid(-1628476505)) {
				if(guard <= 1888830505) {
					throw new IllegalStateException();
				}

				return;
			}

			// isFriendListFull also weighs the account type, so the same count can be full for one
			// account and not for another.
			if (this.isFriendListFull(1585726156)) {
				if(guard <= 1888830505) {
					return;
				}

				ListNotices.showFriendListFull(2055921269);
				return;
			}

			Username localName = ClientHolder.instance.getLocalUsername((byte) 64);
			if (null != localName && localName.equals(username)) {
				GameMessages.show(Strings.cannotAddSelf, -1463234615);
				return;
			}

			// isBlockedName is true for the local name or a current friend. The local name has
			// already been handled, so this is the already-a-friend case.
			if(isBlockedName(this, username, false, 1408796909)) {
				FriendNotices.showAlreadyFriend(name, -1277200685);
				return;
			}

			// Mirrors addIgnore's friend check, so a name cannot be on both lists.
			if (this.isIgnored(username, -1117557350)) {
				GameMessages.show(Strings.onIgnoreListPrefix + name + Strings.onIgnoreListSuffix, -1482318112);
				return;
			}

			// Only the request is sent. The local friend list is left as it is here.
			OutgoingPacket packet = PacketFactory.create(ClientPacket.friendAdd, client.packetWriter.cipher, 2043799757);
			ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -102), -483370328);
			packet.buffer.writeString(name, -198966280);
			client.packetWriter.queuePacket(packet, (byte) -74);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.aa(" + ')');
		}
	}

	/**
	 * Posts a RemovedFriend event for the Ignore matching the name, if the ignore list has one. A
	 * name with no match posts nothing.
	 */
	public void postRemovedIgnore(String name, boolean sendPacket) {
		// findByName searches the ignore list, and the result is cast to the net.runelite.api
		// Ignore type that the event is built from.
		Ignore ignore = (Ignore) this.getIgnores().findByName(name);
		if (ignore != null) {
			ClientHolder.instance.getCallbacks().post(new RemovedFriend(ignore));
	    }

    }

	static final void sendIgnoreNamePacket(String name) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameOnly, client.packetWriter.cipher, 1953694755);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -78), 506808392);
		packet.buffer.writeString(name, 1022718522);
		client.packetWriter.queuePacket(packet, (byte) -84);
	}

	/**
	 * Empties both lists and puts state back to zero, the same work as clearLists and reset.
	 */
	public static void resetLists(FriendManager manager, byte guard) {
		if(manager == null) manager.clearLists(guard);
		try {
			manager.state = 0;
			manager.friends.clear(-502315331);
			manager.ignores.clear(-1574642999);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.av(" + ')');
		}
	}

	/**
	 * Same five-second drain as expireOldEntries. With a guard at or above the threshold the
	 * method returns on the first entry and leaves the queue unchanged.
	 */
	final void expireOldEntriesChecked(int guard) {
		try {
			FriendLoginUpdate update;
			for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
				if(guard >= 1023120925) {
					return;
				}

				if (update.time * -569547821 < Time.currentTimeMillis(1854685730) / 1000L - 5L) {
					if (update.world > 0) {
						ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedIn, 2041199974);
					}

					if (update.world == 0) {
						if(guard >= 1023120925) {
							return;
						}

						ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 1952318106);
					}

					update.unlink();
				}
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.am(" + ')');
		}
	}

	/**
	 * Both lists are built on the same context as this manager, so Username objects built here
	 * compare the same way inside the lists.
	 */
	FriendManager(NameContext context) {
		this.context = context;
		this.friends = new FriendList(context);
		this.ignores = new IgnoreList(context);
	}

	/**
	 * Posts the removal event, then removes the friend locally. Only when something was actually
	 * removed does it invalidate friendUpdates and send friendRemove. The list UI is refreshed in
	 * every case that gets past validation.
	 */
	final void removeFriend(String name, int guard) {
		// The event is posted before the removal so findByName can still find the entry. If it ran
		// after friends.remove, no event would be posted.
		this.postRemovedFriend(name);

		try {
			if (name == null) {
				if(guard != 693528621) {
					throw new IllegalStateException();
				}

				return;
			}

			Username username = new Username(name, this.context);
			if (!username.isValid(-1816946762)) {
				if(guard != 693528621) {
					throw new IllegalStateException();
				}

				return;
			}

			// remove returns false when the name was not listed. Then neither the invalidation nor
			// the packet happens, so the server is not told about a name that was never there.
			if (this.friends.remove(username, -1248219694)) {
				if(guard != 693528621) {
					return;
				}

				// friendUpdates is invalidated before the packet is queued, so cached friend data
				// is marked stale as soon as the local entry is gone.
				client.friendUpdates.invalidate(239887030);
				OutgoingPacket packet = PacketFactory.create(ClientPacket.friendRemove, client.packetWriter.cipher, 1862578094);
				ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -106), -473727710);
				packet.buffer.writeString(name, 667852715);
				client.packetWriter.queuePacket(packet, (byte) -72);
            }

			// Refreshes even when nothing was removed, so the UI always matches the list after the
			// call.
			FriendListUi.refresh((byte) 63);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.ab(" + ')');
		}
	}

	/**
	 * Same shape as removeFriend but for the ignore list. The event is posted first, then the
	 * local entry is removed and IgnoreListState marked changed. Only when sendPacket is true does
	 * an ignoreRemove packet go out.
	 */
	public final void removeIgnore(String name, boolean sendPacket, int guard) {
		postRemovedIgnore(name, sendPacket);
		try {
			if (name == null) {
				if(guard >= -1656996607) {
					throw new IllegalStateException();
				}
				return;
			}

			Username username = new Username(name, this.context);
			if (!username.isValid(-2143435643)) {
				return;
			}

			if (this.ignores.remove(username, -1248219694)) {
				if(guard >= -1656996607) {
					throw new IllegalStateException();
				}

				IgnoreListState.markChanged(2021776035);
				// With sendPacket false the removal stays local and the server receives nothing.
				if (sendPacket) {
					if(guard >= -1656996607) {
						throw new IllegalStateException();
					}

					OutgoingPacket packet = PacketFactory.create(ClientPacket.ignoreRemove, client.packetWriter.cipher, 1986496889);
					ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -123), 1331126355);
					packet.buffer.writeString(name, 519921725);
					client.packetWriter.queuePacket(packet, (byte) -112);
				}
			}

			// Runs whether or not an entry was removed.
			IgnoreListUi.refresh((byte) -73);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.aq(" + ')');
		}
	}

	/**
	 * Full when the list reports isFull, or when it holds at least 200 entries and the account
	 * type value is not 1. With 250 entries and an account type value of 1 the result is false,
	 * unless isFull itself is true.
	 */
	final boolean isFriendListFull(int guard) {
		try {
			if (!this.friends.isFull((byte) -90)) {
				if(guard <= 252641295) {
					throw new IllegalStateException();
				}

				if (Containers.size(this.friends, -1910004235) >= 200) {
					if(guard <= 252641295) {
						throw new IllegalStateException();
					}

					if (1 != client.accountType * -1013614091) {
						if(guard <= 252641295) {
							throw new IllegalStateException();
						}

						return true;
					}
				}
			} else {
				return true;
			}

			return false;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.an(" + ')');
		}
	}

	/**
	 * True for the local player's own name or for a friend found by FriendList.isFriend, false for
	 * null. The strict flag is passed straight through to that lookup.
	 */
	public static boolean isFriendOrSelf(FriendManager manager, Username username, boolean strict) {
		if(manager == null) manager.isFriendOrSelfPublic(username, strict);
		if (null == username) {
			return false;
		} else if (username.equals(ClientHolder.instance.getLocalUsername((byte) 25))) {
			return true;
		} else {
			if(FriendList.isFriend(manager.friends, username, strict, -1952898414)) {
				return true;
			}
			return false;
		}
    }

	/**
	 * Same removal from the ignore list as removeIgnore, but with no RemovedFriend event
	 * and no guard checks.
	 */
	public static void removeIgnoreStatic(FriendManager manager, String name, boolean sendPacket) {
		if(manager == null) manager.isFriendListFullCheck();
		if (name == null) {
			return;
		}
		Username username = new Username(name, manager.context);
		if (!username.isValid(-2133785784)) {
			return;
		}

		if (manager.ignores.remove(username, -1248219694)) {
			IgnoreListState.markChanged(2075177933);

			if (sendPacket) {
				OutgoingPacket packet = PacketFactory.create(ClientPacket.ignoreRemove, client.packetWriter.cipher, 1911522746);
				ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -125), 445942016);
				packet.buffer.writeString(name, -472131365);
				client.packetWriter.queuePacket(packet, (byte) -32);
			}
		}

		// Refreshes the ignore UI even when no entry was removed.
		IgnoreListUi.refresh((byte) -52);
	}

	/**
	 * Adds the message as a chat line of type 30 with an empty sender, the same call as
	 * sendServerMessage.
	 */
	static final void sendSystemMessage(String message) {
		ScreenBounds.addChatMessage(30, "", message, 2036508234);
	}


	/**
	 * Same ignore-add checks as addIgnore, without guard checks. Ends in IgnoreActions.addIgnore.
	 */
	final void addIgnoreByName(String name) {
		if (null == name) {
			return;
		}

		Username username = new Username(name, this.context);
		if (!username.isValid(-1836670894)) {
			return;
		}

		if (this.isIgnoreListFull(95967576)) {
			GameMessages.show(Strings.ignoreListFull, -1104667555);
			return;
		}

		Username localName = ClientHolder.instance.getLocalUsername((byte) 36);
		if (null != localName && localName.equals(username)) {
			GameMessages.show(Strings.cannotIgnoreSelf, -1911337745);
			return;
		}

		if (this.isIgnored(username, -693953775)) {
			GameMessages.show(name + Strings.alreadyIgnored, -1625751871);
			return;
		}

		if(isBlockedName(this, username, false, -241409855)) {
			GameMessages.show(Strings.onFriendListPrefix + name + Strings.onFriendListSuffix, -318954624);
			return;
		}

		IgnoreActions.addIgnore(name, -1591732059);
	}

	/**
	 * Shows the name followed by the shared notice suffix. sendFriendNotice, sendChatNotice and
	 * sendIgnoreNotice build the same text.
	 */
	static final void sendPrivateNotice(String name) {
		GameMessages.show(name + Strings.noticeSuffix, -2095480162);
	}

	/**
	 * False when the name has no friend entry. Otherwise the result comes from
	 * FriendStatus.isOnline, so a listed friend who is offline gives false.
	 */
	final boolean hasFriend(Username username) {
		FriendEntry entry = (FriendEntry) this.friends.getByUsername(username, (byte) 0);
		return entry != null && FriendStatus.isOnline(entry, 995802499);
	}

	static final void sendFriendNotice(String name) {
		GameMessages.show(name + Strings.noticeSuffix, -1323851083);
	}

	/**
	 * Name-only packet, built the same way as sendNamePacket.
	 */
	static final void sendIgnoreRemovePacket(String name) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameOnly, client.packetWriter.cipher, 1917345091);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -116), -1250319273);
		packet.buffer.writeString(name, 1388073763);
		client.packetWriter.queuePacket(packet, (byte) -83);
	}

	static final void sendFriendIndexPacketAlt(String name, int value) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameWithValue, client.packetWriter.cipher, 2088467611);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -37) + 1, -909821942);
		packet.buffer.writeString(name, -372808768);
		packet.buffer.writeValue(value, 2122826220);
		client.packetWriter.queuePacket(packet, (byte) -1);
	}

	static final void sendFriendRemovePacket(String name) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameOnly, client.packetWriter.cipher, 1864903722);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -62), -1646621886);
		packet.buffer.writeString(name, 214139734);
		client.packetWriter.queuePacket(packet, (byte) -77);
	}

	/**
	 * Name-only packet, built the same way as sendNamePacket. It uses the nameOnly packet type,
	 * not friendAdd.
	 */
	static final void sendFriendAddPacket(String name) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameOnly, client.packetWriter.cipher, 2099173750);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -97), -1355012687);
		packet.buffer.writeString(name, -1916400796);
		client.packetWriter.queuePacket(packet, (byte) -100);
	}

	static final void sendFriendIndexRemovePacket(String name, int value) {
		OutgoingPacket packet = PacketFactory.create(ClientPacket.nameWithValue, client.packetWriter.cipher, 1969684662);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -34) + 1, -506823886);
		packet.buffer.writeString(name, 225857342);
		packet.buffer.writeValue(value, 2122826220);
		client.packetWriter.queuePacket(packet, (byte) -95);
	}

	/**
	 * Same test as isIgnored but without the guard or the exception wrapping.
	 */
	final boolean isIgnoredStrict(Username username) {
		if (username == null) {
			return false;
		} else if (this.ignores.contains(username, (byte) -10)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Multiplies the stored state and compares the result with STATE_LOADED. isConnectedAlt and
	 * isConnectedByte use the same expression.
	 */
	boolean isConnected() {
		return this.state * -233279593 == STATE_LOADED;
	}

	boolean isConnectedAlt() {
		return this.state * -233279593 == STATE_LOADED;
	}

	final void expireOldEntriesSecond() {
		FriendLoginUpdate update;
		for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
			if (update.time * -569547821 < Time.currentTimeMillis(-256018143) / 1000L - 5L) {
				if (update.world > 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedIn, 2001281471);
				}

				if (update.world == 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 2114449263);
				}

				update.unlink();
			}
		}
	}

	final void expireOldEntriesThird() {
		FriendLoginUpdate update;
		for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
			if (update.time * -569547821 < Time.currentTimeMillis(1561213210) / 1000L - 5L) {
				if (update.world > 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedIn, 1927180418);
				}

				if (update.world == 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 2029129200);
				}

				update.unlink();
			}
		}
	}

	/**
	 * Calls isBlockedName with this manager, so it is true for the local name as well as for
	 * friends.
	 */
	public boolean isFriendOrSelfPublic(Username username, boolean strict) {
		return this.isBlockedName(this, username, strict, -221292896);
	}

	/**
	 * Static form of removeFriendByName on the given manager. It posts no RemovedFriend event,
	 * unlike removeFriend.
	 */
	public static void removeFriendStatic(FriendManager manager, String name) {
		if(manager == null) manager.addFriendFromName(name);
		if (name == null) {
			return;
		}

		Username username = new Username(name, manager.context);
		if (!username.isValid(-2000095019)) {
			return;
		}

		if (manager.friends.remove(username, -1248219694)) {
			client.friendUpdates.invalidate(574380035);
			OutgoingPacket packet = PacketFactory.create(ClientPacket.friendRemove, client.packetWriter.cipher, 1976832183);
			ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -123), 664455873);
			packet.buffer.writeString(name, 713744484);
			client.packetWriter.queuePacket(packet, (byte) -95);
		}

		FriendListUi.refresh((byte) -5);
	}

	/**
	 * Reads count friend entries from the stream into the friend list, then writes the state field
	 * and refreshes the friend UI. The count argument is passed through unchecked.
	 */
	final void readFriends(ByteStream stream, int count, int guard) {
		try {
			this.friends.read(stream, count, -1459350220);
			// State is written only after the read returns, so if friends.read throws, the state
			// keeps its old value.
			this.state = 966918222;
			FriendListUi.refresh((byte) 72);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.ad(" + ')');
		}
	}

	static final void sendServerMessage(String message) {
		ScreenBounds.addChatMessage(30, "", message, 2093914099);
	}

	public IgnoreList getIgnores() {
		return this.ignores;
	}

	/**
	 * Zeroes state before clearing, so the isConnected variants return false from this point on.
	 */
	final void reset() {
		this.state = 0;
		this.friends.clear(-791106407);
		this.ignores.clear(-950971398);
	}

	final void expireOldEntriesFourth() {
		FriendLoginUpdate update;
		for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
			if (update.time * -569547821 < Time.currentTimeMillis(1375916004) / 1000L - 5L) {
				if (update.world > 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedIn, 2101322502);
				}

				if (update.world == 0) {
					ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 2020299584);
				}

				update.unlink();
			}
		}
	}

	/**
	 * Instance form of isFriendOrSelf: true for the local name or a friend, false for null.
	 */
	final boolean isFriendOrSelfInstance(Username username, boolean strict) {
		if (null == username) {
			return false;
		} else if (username.equals(ClientHolder.instance.getLocalUsername((byte) 8))) {
			return true;
		} else {
			if(FriendList.isFriend(this.friends, username, strict, -2107334562)) {
				return true;
			}
		}

		return false;
	}

	static final void sendIgnoreNotice(String name) {
		GameMessages.show(name + Strings.noticeSuffix, -2113983915);
	}

	/**
	 * Checks the ignore list, not the friend list. It is true when that list is full, or when it
	 * holds at least 100 entries and the account type value is not 1, the same test as
	 * isIgnoreListReady and isIgnoreListFull.
	 */
	public static boolean isFriendListReady(FriendManager manager) {
		return manager.ignores.isFull((byte) -3) || Containers.size(manager.ignores, -1910004235) >= 100 && -1013614091 * client.accountType != 1;
	}

	final boolean isIgnoredCheck(Username username) {
		if (username == null) {
			return false;
		} else if (this.ignores.contains(username, (byte) -6)) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isIgnoredSimple(Username username) {
		if (username == null) {
			return false;
		} else if (this.ignores.contains(username, (byte) -70)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes a fixed value into state for a non-null manager. A RuntimeException is wrapped with
	 * this method's label.
	 */
	public static void setState(FriendManager manager, int guard) {
		if(manager == null) {
			manager.expireOldEntriesFifth(guard);
			return;
		}
		try {
			manager.state = -1664024537 ;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.as(" + ')');
		}
	}

	public static boolean isIgnoreListReady(FriendManager manager) {
		return manager.ignores.isFull((byte) -83) || Containers.size(manager.ignores, -1910004235) >= 100 && -1013614091 * client.accountType != 1;
	}

	/**
	 * True only for a friend entry that FriendStatus.isOnline reports online. A missing entry and
	 * an offline one both give false.
	 */
	public static boolean hasFriendEntry(FriendManager manager, Username username, int guard) {
		if(manager == null) return manager.isIgnoredByName(username, guard);
		try {
			FriendEntry entry = (FriendEntry) manager.friends.getByUsername(username, (byte) 0);
			if(entry != null) {
				if(guard != -1089102303) {
					throw new IllegalStateException();
				}
				
				if(FriendStatus.isOnline(entry, -710145285)) {
					if(guard != -1089102303) {
						throw new IllegalStateException();
					}
					
					return true;
				}
			}
			return false;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.ap(" + ')');
		}
	}

	/**
	 * Posts a RemovedFriend event for the Friend matching the name on the friend list. A name with
	 * no match posts nothing.
	 */
	public void postRemovedFriend(String name) {
		Friend friend = (Friend) this.getFriends().findByName(name);
		if (friend != null) {
			ClientHolder.instance.getCallbacks().post(new RemovedFriend(friend));
		}
	}

	/**
	 * Same checks and friendAdd packet as addFriend, without guard checks.
	 */
	final void addFriendByName(String name) {
		if (null == name) {
			return;
		} else {
			Username username = new Username(name, this.context);
			if (!username.isValid(-2056811861)) {
				return;
			}

			// Shares the 200-entry rule of isFriendListFull, including the exception for account
			// type value 1.
			if (this.isFriendListFull(923347336)) {
				ListNotices.showFriendListFull(1675143591);
			} else {
				Username localName = ClientHolder.instance.getLocalUsername((byte) 101);
				if (null != localName && localName.equals(username)) {
					GameMessages.show(Strings.cannotAddSelf, -973719974);
				} else {
					if(isBlockedName(this, username, false, 29029699)) {
						FriendNotices.showAlreadyFriend(name, -1160354564);
					} else {
						if (this.isIgnored(username, -1336518886)) {
							GameMessages.show(Strings.onIgnoreListPrefix + name + Strings.onIgnoreListSuffix, -1757648408);
						} else {
							OutgoingPacket packet = PacketFactory.create(ClientPacket.friendAdd, client.packetWriter.cipher, 2004656636);
							ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -84), 994337712);
							packet.buffer.writeString(name, -767953846);
							client.packetWriter.queuePacket(packet, (byte) -53);
						}
					}
				}
			}
		}
	}


	/**
	 * True for the local player's own name or for a friend found with the given strict flag, false
	 * for null. Callers in this class pass false and use it to reject self-adds and cross-list
	 * conflicts.
	 */
	public static boolean isBlockedName(FriendManager manager, Username username, boolean strict, int guard) {
		if (manager == null) {
			return manager.isBlockedFull(username, strict, guard);
		} else {
			try {
				if (null == username) {
					if(guard == 1482809366) {
						throw new IllegalStateException();
					}

					return false;
				} else if (username.equals(ClientHolder.instance.getLocalUsername((byte) 123))) {
					if(guard == 1482809366) {
						throw new IllegalStateException();
					}

					return true;
				} else {
					// Consulted only after the local-name comparison, so the player's own name
					// returns true even if it is not on the friend list.
					if(FriendList.isFriend(manager.friends, username, strict, -1879438294)) {
						if(guard == 1482809366) {
							throw new IllegalStateException();
						}

						return true;
					}

					return false;
				}
			} catch (RuntimeException e) {
				throw ErrorReporter.wrap(e, "af.ay(" + ')');
			}
		}
    }

	/**
	 * Same checks and friendAdd packet as addFriend, without guard checks.
	 */
	final void addFriendFromName(String name) {
		if (null == name) {
			return;
		} else {
			Username username = new Username(name, this.context);
			if (!username.isValid(-1991415503)) {
				return;
			}

			if (this.isFriendListFull(1366962273)) {
				ListNotices.showFriendListFull(1983287219);
			} else {
				Username localName = ClientHolder.instance.getLocalUsername((byte) 12);
				if (null != localName && localName.equals(username)) {
					GameMessages.show(Strings.cannotAddSelf, -1003040062);
				} else {
					if(isBlockedName(this, username, false, 1520132176)) {
						FriendNotices.showAlreadyFriend(name, -680803169);
					} else {
						if (this.isIgnored(username, -902218753)) {
							GameMessages.show(Strings.onIgnoreListPrefix + name + Strings.onIgnoreListSuffix, -652613041);
						} else {
							OutgoingPacket packet = PacketFactory.create(ClientPacket.friendAdd, client.packetWriter.cipher, 2046023744);
							ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -97), -521083845);
							packet.buffer.writeString(name, 894240826);
							client.packetWriter.queuePacket(packet, (byte) -72);
						}
					}
				}
			}
		}
	}

	/**
	 * Public entry to isIgnored with a fixed guard that lets a match return true.
	 */
	public boolean isIgnoredPublic(Username username) {
		return this.isIgnored(username, -1474410064);
	}

	public FriendList getFriends() {
		return this.friends;
	}

	/**
	 * Same limits as isFriendListFull without the guard: isFull, or at least 200 entries when the
	 * account type value is not 1.
	 */
	final boolean isFriendListFullCheck() {
		if (this.friends.isFull((byte) -42)) {
			return true;
		} else if (Containers.size(this.friends, -1910004235) >= 200 && 1 != client.accountType * -1013614091) {
			return true;
		} else {
			return false;
		}
	}

	boolean isConnectedByte(byte guard) {
		try {
			return this.state * -233279593 == STATE_LOADED;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.au(" + ')');
		}
	}

	/**
	 * The ignore list's limit is 100, against 200 for friends. With 100 entries and an account
	 * type value of 2 it reports full. With 99 entries it reports full only if isFull says so.
	 */
	final boolean isIgnoreListFull(int guard) {
		try {
			if (!this.ignores.isFull((byte) 8)) {
				if(guard >= 1270964435) {
					throw new IllegalStateException();
				}

				if (Containers.size(this.ignores, -1910004235) >= 100 && -1013614091 * client.accountType != 1) {
					if(guard >= 1270964435) {
						throw new IllegalStateException();
					}
				} else {
					return false;
				}
			}

			return true;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.aw(" + ')');
		}
	}

	/**
	 * Same check sequence and messages as addIgnoreByName, ending in IgnoreActions.addIgnore.
	 */
	final void addIgnoreByNameSecond(String name) {
		if (name == null) {
			return;
		}

		Username username = new Username(name, this.context);
		if (!username.isValid(-2048690423)) {
			return;
		}

		if (this.isIgnoreListFull(271103464)) {
			GameMessages.show(Strings.ignoreListFull, -780349191);
			return;
		}

		Username localName = ClientHolder.instance.getLocalUsername((byte) 123);
		if (null != localName && localName.equals(username)) {
			GameMessages.show(Strings.cannotIgnoreSelf, -1663763826);
			return;
		}

		if (this.isIgnored(username, -1040127764)) {
			GameMessages.show(name + Strings.alreadyIgnored, -1306601723);
			return;
		}

		if(isBlockedName(this, username, false, -582130354)) {
			GameMessages.show(Strings.onFriendListPrefix + name + Strings.onFriendListSuffix, -1781849942);
			return;
		}

		IgnoreActions.addIgnore(name, -733457784);
	}


	/**
	 * Same check sequence and messages as addIgnoreByName, ending in IgnoreActions.addIgnore.
	 */
	final void addIgnoreByNameThird(String name) {
		if (name == null) {
			return;
		}

		Username username = new Username(name, this.context);
		if (!username.isValid(-2014061011)) {
			return;
		}

		if (this.isIgnoreListFull(-515040638)) {
			GameMessages.show(Strings.ignoreListFull, -350530077);
			return;
		}

		Username localName = ClientHolder.instance.getLocalUsername((byte) 121);
		if (null != localName && localName.equals(username)) {
			GameMessages.show(Strings.cannotIgnoreSelf, -993066486);
			return;
		}

		if (this.isIgnored(username, -1629174292)) {
			GameMessages.show(name + Strings.alreadyIgnored, -1446536326);
			return;
		}

		if(isBlockedName(this, username, false, -2076449018)) {
			GameMessages.show(Strings.onFriendListPrefix + name + Strings.onFriendListSuffix, -1728883599);
			return;
		}

		IgnoreActions.addIgnore(name, 2068287658);
	}

	static final void sendBusyNotice() {
		GameMessages.show(Strings.busyNotice, -711268824);
	}

	/**
	 * Removes without posting a RemovedFriend event. The packet is queued only when the local
	 * removal succeeded, and the UI refresh happens in every case that gets past validation.
	 */
	final void removeFriendByName(String name) {
		if (name == null) {
			return;
		}

		Username username = new Username(name, this.context);
		if (!username.isValid(-1667108644)) {
			return;
		}

		if (this.friends.remove(username, -1248219694)) {
			client.friendUpdates.invalidate(-505500332);
			OutgoingPacket packet = PacketFactory.create(ClientPacket.friendRemove, client.packetWriter.cipher, 1972016896);
			ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) -97), -997068501);
			packet.buffer.writeString(name, 982857509);
			client.packetWriter.queuePacket(packet, (byte) -26);
		}

		FriendListUi.refresh((byte) -3);
	}

	/**
	 * Static form of addIgnoreByName. It runs the same checks against the given manager's lists.
	 */
	public static void addIgnoreStatic(FriendManager manager, String name) {
		if(manager == null) manager.isFriendListFullCheck();
		if (name == null) {
			return;
		}

		Username username = new Username(name, manager.context);
		if (!username.isValid(-1606091975)) {
			return;
		}

		if (manager.isIgnoreListFull(-796617330)) {
			GameMessages.show(Strings.ignoreListFull, -693425453);
			return;
		}

		Username localName = ClientHolder.instance.getLocalUsername((byte) 56);
		if (null != localName && localName.equals(username)) {
			GameMessages.show(Strings.cannotIgnoreSelf, -1552717178);
			return;
		}

		if (manager.isIgnored(username, -570291877)) {
			GameMessages.show(name + Strings.alreadyIgnored, -142586723);
			return;
		}

		if(isBlockedName(manager, username, false, -203325819)) {
			GameMessages.show(Strings.onFriendListPrefix + name + Strings.onFriendListSuffix, -261742622);
			return;
		}

		IgnoreActions.addIgnore(name, 1074937493);
	}

	/**
	 * Same online lookup as hasFriend.
	 */
	final boolean isFriendOnline(Username username) {
		FriendEntry entry = (FriendEntry) this.friends.getByUsername(username, (byte) 0);
		return entry != null && FriendStatus.isOnline(entry, -212101168);
	}

	static final void sendChatNotice(String name) {
		GameMessages.show(name + Strings.noticeSuffix, -984011201);
	}

	/**
	 * Tests whether a renderable's bounds meet a square around the area. The result is false when
	 * the renderable or the area is null.
	 */
	static boolean drawBoundsCheck(Renderable renderable, Area area, byte guard) {
		try {
			if(null != renderable) {
				if(guard <= 125) {
					throw new IllegalStateException();
				}

				if(area != null) {
					// The square spans from the area's scaled position minus padding up to plus
					// padding minus one on each axis. With a position of 10 and a padding of 4,
					// that is 6 to 13, eight units wide.
					int padding = 412730304 * area.size;
					int minX = -645472107 * area.x - padding;
					int minY = -1037253057 * area.y - padding;
					int maxX = padding + area.x * -645472107 - 1;
					int maxY = padding + area.y * -1037253057 - 1;
					// The bounds object is borrowed from a pool. It is released after the test and
					// before the return, so every non-null path gives it back.
					ScreenBounds bounds = BoundsPool.acquire(1424379050);
					bounds.set(renderable.rotation.get(-2051420205), renderable.getX(-819762068), renderable.getY(1460946290), Renderable.getPlane(renderable, 935002607), 1765402079);
					boolean visible = BoundsMath.intersects(bounds, minX, minY, maxX, maxY, (byte) 122);
					ScreenBounds.release(bounds, -2139019010);
					return visible;
				}

				if(guard <= 125) {
					throw new IllegalStateException();
				}
			}

			return false;
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.ch(" + ')');
		}
	}

	/**
	 * Five-second pass over loginUpdates that steps with next() and removes entries with
	 * unlink().
	 */
	final void expireOldEntriesFifth(int guard) {
		FriendLoginUpdate update;
		try {
			for (update = (FriendLoginUpdate) this.friends.loginUpdates.first(); update != null; update = (FriendLoginUpdate) this.friends.loginUpdates.next()) {
				if(guard >= 1023120925) {
					return;
				}

				// Uses Strings.loginNotice for positive worlds where the other drain methods use
				// Strings.loggedIn. Log-out text and timing are the same.
				if (update.time * -569547821 < Time.currentTimeMillis(1854685730) / 1000L - 5L) {
					if (update.world > 0) {
						ScreenBounds.addChatMessage(5, "", update.name + Strings.loginNotice, 2041199974);
					}

					if (update.world == 0) {
						if(guard >= 1023120925) {
							return;
						}

						ScreenBounds.addChatMessage(5, "", update.name + Strings.loggedOut, 1952318106);
					}

					update.unlink();
				}
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.am(" + ')');
		}
	}

	/**
	 * Same body and error label as isIgnored.
	 */
	final boolean isIgnoredByName(Username username, int guard) {
		try {
			if (username == null) {
				if(guard >= -559491171) {
					throw new IllegalStateException();
				}

				return false;
			}

			if (this.ignores.contains(username, (byte) -24)) {
				if(guard >= -559491171) {
					throw new IllegalStateException();
				}

				return true;
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.aj(" + ')');
		}

		return false;
	}

	/**
	 * Same checks and order as isBlockedName on this instance: null, then the local name, then the
	 * friend lookup.
	 */
	final boolean isBlockedFull(Username username, boolean strict, int guard) {
		try {
			if (null == username) {
				if(guard == 1482809366) {
					throw new IllegalStateException();
				}

				return false;
			} else {
				if (username.equals(ClientHolder.instance.getLocalUsername((byte) 123))) {
					if(guard == 1482809366) {
						throw new IllegalStateException();
					}

					return true;
				}

				if (FriendList.isFriend(this.friends, username, strict, -1879438294)) {
					if(guard == 1482809366) {
						throw new IllegalStateException();
					}

					return true;
				}

				return false;
			}
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.ay(" + ')');
		}
	}

	/**
	 * Zeroes state and clears both lists. Any RuntimeException is rethrown with the same label
	 * resetLists uses.
	 */
	final void clearLists(byte guard) {
		try {
			this.state = 0;
			this.friends.clear(-502315331);
			this.ignores.clear(-1574642999);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "af.av(" + (')'));
		}
	}
}
