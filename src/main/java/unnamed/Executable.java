/*
 * Callback contract; AsyncTrigger's run() calls execute() on its thread.
 */
package unnamed;

interface Executable
{
	void execute();
}
