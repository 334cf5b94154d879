// Stands in for the account runtime's event posted when a user has signed in.
package net.runelite.client.plugins.kraken.model;

import net.runelite.client.plugins.kraken.http.model.User;

public class UserAuthenticated
{
	private final User user;

	public UserAuthenticated(User user)
	{
		this.user = user;
	}
}
