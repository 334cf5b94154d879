// Stand-in for the host client's mouse-listener registry; the project only passes it on to ClientUI.
package net.runelite.client.input;

import javax.inject.Singleton;

@Singleton
public class MouseManager
{
}
