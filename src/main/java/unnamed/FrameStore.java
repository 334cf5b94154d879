package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Frames by id; load makes an empty frame for an id not yet held.
 */
class FrameStore
{
	final Map<Integer, Frame> frames = new HashMap<>();

	Frame load(int frame)
	{
		return frames.computeIfAbsent(frame, id -> new Frame());
	}

	Frame get(int frame, int guard)
	{
		return frames.get(frame);
	}
}
