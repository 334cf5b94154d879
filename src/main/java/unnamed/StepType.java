/*
 * Three step kinds, with ordinals 0 for normal, 1 for fast and 2 for slow.
 */
package unnamed;

enum StepType
{
	normal,
	fast,
	slow
}
