// Stands in for the account runtime's Discord credentials (the runtime reads and writes them with Gson).
package net.runelite.client.plugins.kraken.http.model;

public class DiscordTokenResponse
{
	private String accessToken;
	private String refreshToken;
	/** Lifetime in seconds, counted from issuedAt (epoch milliseconds). */
	private long expiresIn;
	private long issuedAt;

	public boolean hasCredentials()
	{
		return accessToken != null && !accessToken.isEmpty() && refreshToken != null && !refreshToken.isEmpty();
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() >= issuedAt + expiresIn * 1000L;
	}

	public void markIssuedNow()
	{
		issuedAt = System.currentTimeMillis();
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}
}
