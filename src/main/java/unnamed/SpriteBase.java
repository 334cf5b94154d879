package unnamed;

/**
 * Sprites of one-byte pixels (0 is transparent) drawn into the shared raster. The draw methods
 * clip against clipLeft/clipTop (inclusive) and clipRight/clipBottom (exclusive), then blit.
 */
public abstract class SpriteBase
{
	static byte[] raster;
	static int rasterWidth;
	static int rasterHeight;
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;

	final byte[] pixels;
	int[] offsets;
	int[] widths;
	int[] heights;
	int[] srcXs;
	int[] srcYs;
	byte[][] sprites;

	SpriteBase(byte[] pixels)
	{
		this.pixels = pixels;
	}

	SpriteBase(byte[] pixels, int[] offsets, int[] widths, int[] heights, int[] srcXs, int[] srcYs, byte[][] sprites)
	{
		this(pixels);
		this.offsets = offsets;
		this.widths = widths;
		this.heights = heights;
		this.srcXs = srcXs;
		this.srcYs = srcYs;
		this.sprites = sprites;
	}

	/**
	 * Draws into target from now on, with the clip set to all of it.
	 */
	static void setRaster(byte[] target, int width, int height)
	{
		raster = target;
		rasterWidth = width;
		rasterHeight = height;
		setClip(0, 0, width, height);
	}

	static void setClip(int left, int top, int right, int bottom)
	{
		clipLeft = Math.max(0, left);
		clipTop = Math.max(0, top);
		clipRight = Math.min(rasterWidth, right);
		clipBottom = Math.min(rasterHeight, bottom);
	}

	abstract void drawSpriteAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha);

	abstract void drawSpriteFrame(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha);

	abstract void drawSprite(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha);

	abstract void drawSpriteMasked(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha);

	abstract void drawSpriteClipped(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha);

	abstract void drawSpriteRecolor(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor);

	abstract void drawSpriteRecolorAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor);

	abstract void drawSpriteMaskedRecolor(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor);

	abstract void drawSpriteMaskedAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor);

	/**
	 * Copies height rows of width pixels from src at srcOffset to dst at dstOffset, skipping
	 * srcSkip source and dstSkip target pixels after each row. Transparent pixels are left out;
	 * the others are mixed with the target by alpha (256 or more replaces it).
	 */
	static void blit(byte[] dst, byte[] src, int alpha, int srcOffset, int dstOffset, int width, int height, int dstSkip, int srcSkip)
	{
		blitRecolor(dst, src, alpha, srcOffset, dstOffset, width, height, dstSkip, srcSkip, -1);
	}

	/**
	 * As blit, but every drawn pixel takes the value recolor (-1 keeps the sprite's own).
	 */
	static void blitRecolor(byte[] dst, byte[] src, int alpha, int srcOffset, int dstOffset, int width, int height, int dstSkip, int srcSkip, int recolor)
	{
		for (int row = 0; row < height; row++)
		{
			for (int column = 0; column < width; column++)
			{
				int pixel = src[srcOffset++] & 0xff;
				if (pixel != 0)
				{
					if (recolor != -1)
					{
						pixel = recolor & 0xff;
					}
					dst[dstOffset] = (byte) (alpha >= 256 ? pixel : (pixel * alpha + (dst[dstOffset] & 0xff) * (256 - alpha)) >> 8);
				}
				dstOffset++;
			}
			srcOffset += srcSkip;
			dstOffset += dstSkip;
		}
	}
}
