// Stand-in for the host game API's struct (a parameter map).
package net.runelite.api;

public interface StructComposition
{
	int getIntValue(int param);

	String getStringValue(int param);
}
