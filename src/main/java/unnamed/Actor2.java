package unnamed;

class Actor2 extends Node
{
	int primaryFlags;
	int secondaryFlags;
}
