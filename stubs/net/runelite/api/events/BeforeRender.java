// Stand-in for the host game API's event posted each frame before the interface is drawn.
package net.runelite.api.events;

public final class BeforeRender
{
}
