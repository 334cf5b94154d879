/*
 * Draws a 4 by 4 sprite of values 1 to 16 three times into a 10 by 10 byte raster clipped to 2 up
 * to, but not including, 8 on both axes, and checks which pixels are written.
 */
package unnamed;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class SpriteBlitterTest
{
	@Test
	void spritePartlyOutsideClipWritesOnlyClippedPixels()
	{
		byte[] raster = new byte[100];
		SpriteBase.setRaster(raster, 10, 10);
		SpriteBase.setClip(2, 2, 8, 8);
		byte[] sprite = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			sprite[i] = (byte) (i + 1);
		}
		SpriteBlitter blitter = new SpriteBlitter(sprite);

		blitter.drawSprite(sprite, 0, 0, 4, 4, 256);
		blitter.drawSprite(sprite, 6, 6, 4, 4, 256);
		// At (0, 0) only the sprite's lower-right 2 by 2 (11, 12, 15, 16) is written, at (6, 6)
		// only its upper-left 2 by 2 (1, 2, 5, 6), and at x 8 nothing.
		blitter.drawSprite(sprite, 8, 1, 4, 4, 256);

		byte[] expected = new byte[100];
		expected[22] = 11;
		expected[23] = 12;
		expected[32] = 15;
		expected[33] = 16;
		expected[66] = 1;
		expected[67] = 2;
		expected[76] = 5;
		expected[77] = 6;
		assertArrayEquals(expected, raster);
	}
}
