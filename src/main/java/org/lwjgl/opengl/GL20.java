/*
 * Declares one extra GL constant on top of those inherited from GLALL.
 */
package org.lwjgl.opengl;

public class GL20 extends GLALL
{
	public static final int GL_POINT_SPRITE = 34913;
}
