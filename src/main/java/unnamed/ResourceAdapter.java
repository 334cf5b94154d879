/*
 * Adapts a ValueLookup, built from a Config or passed in directly, to the ValueSource interface.
 * It also holds static helpers for frame children, item width and a reconnect callback.
 */
package unnamed;

public class ResourceAdapter implements ValueSource {

	public final ValueLookup delegate;

	static final int SIZE = 72;

	public static final int NONE = 0;

	ResourceAdapter(final ConfigValueLookup delegate) {
		this.delegate = delegate;
	}

	/**
	 * defValue is not read; the result always comes from the delegate, and any failure is wrapped
	 * with a tag.
	 */
	public int getValue(final int resource, final int defValue) {
		try {
			return this.delegate.lookup(resource, -115035611);
		} catch (RuntimeException e) {
			throw ErrorReporter.wrap(e, "ui.ax(" + ')');
		}
	}

	public static Object reconnectCallback(final ReconnectCallback callback) {
		callback.outer.reconnect(callback.request, callback.version, (byte) 32);
		return null;
	}

	public static Frame getFrameChild(final FrameStore frames, final int frame, final int child) {
		// a null store makes this call throw a NullPointerException
		if (frames == null) {
			frames.load(frame);
		}

		final Frame frameData = frames.get(frame, 788204563);
		// A child of -1 returns the frame itself; a missing frame, no children or an index past
		// the end gives null, for example child 3 of a three-child frame.
		if (child == -1) {
			return frameData;
		}

		if (null != frameData && frameData.children != null) {
			if (child < frameData.children.length) {
				return frameData.children[child];
			}
		}

		return null;
	}

	public int getCount(final int resource) {
		return this.delegate.lookup(resource, 1366778511);
	}

	public static int getWidth(Item item) {
		return item.width * 735660085;
	}

	public ResourceAdapter(Config config) {
		this(new ConfigValueLookup(config));
	}
}
