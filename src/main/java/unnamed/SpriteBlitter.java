/*
 * Each draw method trims the sprite in a fixed order: top, bottom, left, right. It tracks four
 * values: dstOffset, the raster index of the first drawn pixel; skipSrc, the source index of that
 * pixel; skipDst, the raster gap after each drawn row; and skipRight, the source pixels passed
 * over per row. After trimming, a method returns early if no width or height is left, otherwise it
 * passes these values on. Methods with a recolor argument call blitRecolor and the other five call
 * blit.
 */
package unnamed;

/**
 * Clips each draw to the clip bounds before handing it to the base class's blit routines.
 */
public final class SpriteBlitter extends SpriteBase
{
	@Override
	final void drawSpriteAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha)
	{
		// Row-major index of the sprite's top-left pixel; a sprite at (-3, 5) with rasterWidth 100
		// gives 497, and clipping below moves it onto the first visible pixel.
		int dstOffset = targetX + targetY * rasterWidth;
		// Computed from the unclipped width; each horizontal trim adds back what it removes, so
		// drawn width plus skipDst stays rasterWidth.
		int skipDst = rasterWidth - srcWidth;
		// skipRight gathers the per-row source skip from both the left and the right trims.
		int skipSrc = 0;
		int skipRight = 0;

		// The top trim runs before the left trim so trim * srcWidth still uses the full source row
		// length; targetY -2 with clipTop 0 and a 10-wide sprite skips 20 source pixels and two
		// raster rows.
		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			// Moved to the clip edge so the bottom test below measures from the first drawn row.
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		// clipBottom is exclusive; only the row count shrinks, because the dropped rows lie after
		// the last drawn one and no offset changes.
		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			// With rasterWidth 100, a 10-wide sprite at x -3 and clipLeft 0, trim is 3, giving
			// srcWidth 7, skipSrc 3, dstOffset 500 (up from 497), skipRight 3 and skipDst 93. Each
			// row still advances 7 + 93 = 100 in the raster and 7 + 3 = 10 in the source.
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			// Updated so the right-edge test uses the clipped start.
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			// A 10-wide sprite at x 95 with clipRight 100 loses 5 columns, leaving srcWidth 5 and
			// skipDst 95.
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		// A sprite wholly outside the clip ends here with a zero or negative size; x 120 with
		// clipRight 100 and width 10 gives srcWidth -20, so blit never sees it.
		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blit(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight);
	}

	/**
	 * Same clipping as drawSpriteAlpha; alpha goes to blit unchanged.
	 */
	@Override
	final void drawSpriteFrame(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		// With targetY 45, height 10 and clipBottom 50, 5 rows are kept, 45 to 49.
		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blit(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight);
	}

	/**
	 * Same clipping as drawSpriteAlpha; alpha goes to blit unchanged.
	 */
	@Override
	final void drawSprite(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		// Both counters grow by the trim, keeping the source stride srcWidth + skipRight and the
		// raster stride srcWidth + skipDst unchanged.
		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blit(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight);
	}

	/**
	 * Same clipping as drawSpriteAlpha; alpha goes to blit unchanged.
	 */
	@Override
	final void drawSpriteMasked(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		// Also covers a sprite past the left edge: x -15 with width 10 and clipLeft 0 trims 15 and
		// leaves srcWidth -5.
		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blit(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight);
	}

	/**
	 * Same clipping as drawSpriteAlpha; alpha goes to blit unchanged.
	 */
	@Override
	final void drawSpriteClipped(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		// Arguments reach blit in the same order in all five non-recolor methods, so a change to
		// blit's parameters touches each of those call sites.
		blit(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight);
	}

	/**
	 * Clips exactly as drawSpriteAlpha and hands recolor, unchanged, to blitRecolor as its last
	 * argument.
	 */
	@Override
	final void drawSpriteRecolor(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blitRecolor(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight, recolor);
	}

	/**
	 * The body matches drawSpriteRecolor line for line; alpha and recolor both pass straight
	 * through.
	 */
	@Override
	final void drawSpriteRecolorAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blitRecolor(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight, recolor);
	}

	/**
	 * Same clipping and blitRecolor call as drawSpriteRecolor.
	 */
	@Override
	final void drawSpriteMaskedRecolor(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blitRecolor(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight, recolor);
	}

	/**
	 * Takes the recolor path like drawSpriteRecolor: the same clipping, then blitRecolor with
	 * alpha and recolor as given.
	 */
	@Override
	final void drawSpriteMaskedAlpha(byte[] src, int targetX, int targetY, int srcWidth, int srcHeight, int alpha, int recolor)
	{
		int dstOffset = targetX + targetY * rasterWidth;
		int skipDst = rasterWidth - srcWidth;
		int skipSrc = 0;
		int skipRight = 0;

		if (targetY < clipTop)
		{
			int trim = clipTop - targetY;
			srcHeight -= trim;
			targetY = clipTop;
			skipSrc += trim * srcWidth;
			dstOffset += trim * rasterWidth;
		}

		if (targetY + srcHeight > clipBottom)
		{
			srcHeight -= targetY + srcHeight - clipBottom;
		}

		if (targetX < clipLeft)
		{
			int trim = clipLeft - targetX;
			srcWidth -= trim;
			targetX = clipLeft;
			skipSrc += trim;
			dstOffset += trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (targetX + srcWidth > clipRight)
		{
			int trim = targetX + srcWidth - clipRight;
			srcWidth -= trim;
			skipRight += trim;
			skipDst += trim;
		}

		if (srcWidth <= 0 || srcHeight <= 0)
		{
			return;
		}

		blitRecolor(raster, src, alpha, skipSrc, dstOffset, srcWidth, srcHeight, skipDst, skipRight, recolor);
	}

	/**
	 * Both constructors only forward their arrays to SpriteBase; the raster, its width and the
	 * clip bounds that the draw methods read are inherited members.
	 */
	public SpriteBlitter(byte[] pixels)
	{
		super(pixels);
	}

	public SpriteBlitter(byte[] pixels, int[] offsets, int[] widths, int[] heights, int[] srcXs, int[] srcYs, byte[][] sprites)
	{
		super(pixels, offsets, widths, heights, srcXs, srcYs, sprites);
	}
}
