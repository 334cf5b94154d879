// Stands in for the account runtime's Discord sign-in flow. It asks the account API to start the
// sign-in, which always refuses, so the flow never receives a code.
package net.runelite.client.plugins.kraken.http;

import java.util.concurrent.CompletableFuture;

import net.runelite.client.plugins.kraken.http.model.DiscordTokenResponse;

public class DiscordAuth
{
	/** Set by the runtime before getDiscordUser. */
	private KrakenApiClient krakenApiClient;
	/** The code a Discord callback would bring; none ever arrives here. */
	private volatile String authCode;
	private volatile CompletableFuture<DiscordTokenResponse> flow;

	public CompletableFuture<DiscordTokenResponse> getDiscordUser()
	{
		CompletableFuture<DiscordTokenResponse> next = krakenApiClient.startDiscordSignIn();
		flow = next;
		return next;
	}

	/** Ends the flow; the stand-in runs no callback server, so only the pending request is dropped. */
	public void stopLocalServer()
	{
		CompletableFuture<DiscordTokenResponse> current = flow;
		if (current != null)
		{
			current.cancel(true);
		}
	}
}
