package org.lwjgl.opengl;

/**
 * The base of {@link GL20}. No caller here uses a GL function, so it declares none.
 */
public class GLALL
{
}
