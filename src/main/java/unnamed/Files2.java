package unnamed;

final class Files2
{
	static final Files2 active = new Files2();

	final LinkedTable table = new LinkedTable();
}
