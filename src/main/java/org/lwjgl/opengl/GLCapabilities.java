/*
 * Plain holder of OpenGL version and extension flags, all false except forwardCompatible, plus two
 * long fields left at zero; nothing here queries a driver, so readers see only what other code
 * assigns.
 */
package org.lwjgl.opengl;

public class GLCapabilities
{
	public boolean OpenGL31 = false;
	public boolean OpenGL33 = false;
	public boolean OpenGL40 = false;
	public boolean OpenGL43 = false;
	public boolean OpenGL45 = false;
	public long glDebugMessageControl;
	public long glTexStorage3D;
	// extensions too
	public boolean GL_EXT_texture_filter_anisotropic = false;
	public boolean GL_ARB_buffer_storage = false;
	public boolean GL_ARB_copy_buffer = false;
	public boolean GL_ARB_map_buffer_range = false;
	public boolean GL_ARB_shader_image_load_store = false;
	public boolean GL_ARB_draw_indirect = false;
	public boolean GL_ARB_multi_draw_indirect = false;
	public boolean forwardCompatible = true;
}
