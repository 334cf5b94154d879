// Stand-in for the host client's plugin annotation.
package net.runelite.client.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDescriptor
{
	String name();

	/**
	 * Hidden plugins are left out of plugin listings.
	 */
	boolean hidden() default false;
}
