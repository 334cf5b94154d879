package unnamed;

/**
 * Per-slot scales and a 128-step curve: indexOf scales a value by its slot and picks the step,
 * values gives the curve at that step.
 */
class ValueTable
{
	static final int[] values = new int[128];

	static
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = i * i;
		}
	}

	final float[] scales = {1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
	int current;

	void setValue(int slot, float scale)
	{
		scales[slot] = scale;
	}

	int indexOf(int slot, float value, int max, byte guard)
	{
		return Math.max(0, Math.min(max, Math.round(value * scales[slot] * max)));
	}
}
