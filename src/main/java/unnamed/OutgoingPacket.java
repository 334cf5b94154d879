/*
 * A queued packet with its type and byte buffer, linked into PacketWriter's queue as a Node.
 */
package unnamed;

class OutgoingPacket extends Node
{
	ClientPacket type;
	ByteStream buffer;
}
