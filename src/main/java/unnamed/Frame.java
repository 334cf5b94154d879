/*
 * A frame holding its child frames. children stays null until assigned.
 */
package unnamed;

class Frame
{
	Frame[] children;
}
