// Stand-in for the host game API's main frame buffer: its pixels and size.
package net.runelite.api;

public interface MainBufferProvider
{
	int[] getPixels();

	int getWidth();

	int getHeight();
}
