// Stands in for the account runtime's account API client. Sign-in and licensing are not rebuilt:
// each request goes to the address in -Dkraken.account.api (by default a closed port on
// loopback) and every answer is taken as a refusal, so it never issues a user, credentials or a
// plugin catalogue.
package net.runelite.client.plugins.kraken.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.runelite.client.plugins.kraken.http.model.DiscordTokenResponse;
import net.runelite.client.plugins.kraken.http.model.User;

public class KrakenApiClient
{
	private final URI api;
	/** Seconds a request may take; the runtime passes the value pinned in entries.json. */
	private final int timeout;
	/** Read on every request, since the runtime swaps in its recording client. */
	private HttpClient httpClient;
	private DiscordTokenResponse credentials;

	public KrakenApiClient(DiscordTokenResponse credentials, boolean unused, int timeout)
	{
		String base = System.getProperty("kraken.account.api", "http://127.0.0.1:1");
		this.api = URI.create(base.endsWith("/") ? base : base + "/");
		this.timeout = timeout;
		this.credentials = credentials;
		this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout)).build();
	}

	public void setCredentials(DiscordTokenResponse credentials)
	{
		this.credentials = credentials;
	}

	public User createUser(DiscordTokenResponse credentials) throws IOException, InterruptedException
	{
		throw refusal(httpClient.send(request("users", credentials), HttpResponse.BodyHandlers.ofString()));
	}

	public User authenticate() throws IOException, InterruptedException
	{
		throw refusal(httpClient.send(request("users/me", credentials), HttpResponse.BodyHandlers.ofString()));
	}

	public DiscordTokenResponse refreshDiscordCredentials(String refreshToken) throws IOException, InterruptedException
	{
		throw refusal(httpClient.send(request("discord/refresh", null), HttpResponse.BodyHandlers.ofString()));
	}

	public List<Object> createPresignedUrl() throws IOException, InterruptedException
	{
		throw refusal(httpClient.send(request("plugins/presigned-urls", credentials), HttpResponse.BodyHandlers.ofString()));
	}

	public void revokeDiscordCredentials(DiscordTokenResponse credentials) throws IOException, InterruptedException
	{
		throw refusal(httpClient.send(request("discord/revoke", credentials), HttpResponse.BodyHandlers.ofString()));
	}

	/** Asks the API to start a Discord sign-in; it fails with the API's refusal. */
	CompletableFuture<DiscordTokenResponse> startDiscordSignIn()
	{
		return httpClient.sendAsync(request("discord/authorize", null), HttpResponse.BodyHandlers.ofString())
			.thenApply(response ->
			{
				throw new CompletionException(refusal(response));
			});
	}

	private HttpRequest request(String path, DiscordTokenResponse token)
	{
		HttpRequest.Builder builder = HttpRequest.newBuilder(api.resolve(path))
			.timeout(Duration.ofSeconds(timeout))
			.POST(HttpRequest.BodyPublishers.noBody());
		if (token != null && token.getAccessToken() != null)
		{
			builder.header("Authorization", "Bearer " + token.getAccessToken());
		}
		return builder.build();
	}

	private IOException refusal(HttpResponse<?> response)
	{
		return new IOException("The Kraken account service refused the request (HTTP " + response.statusCode() + ")");
	}
}
