/*
 * Carries a connection, a request string and a version as plain fields.
 */
package unnamed;

class ReconnectCallback
{
	Connection outer;
	String request;
	int version;
}
