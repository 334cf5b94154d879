package unnamed;

/**
 * The client's link to its server: reconnect records the address and version to connect with
 * and marks a reconnect as pending.
 */
class Connection
{
	String address;
	int version;
	boolean reconnectPending;

	void reconnect(String address, int version, byte guard)
	{
		this.address = address;
		this.version = version;
		this.reconnectPending = true;
	}
}
