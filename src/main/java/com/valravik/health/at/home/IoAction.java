package com.valravik.health.at.home;

import java.io.IOException;

/**
 * An action that may fail with an IOException.
 */
public interface IoAction
{
	/**
	 * Lets I/O work be passed as a value; failures reach the caller.
	 */
	void execute() throws IOException;
}
