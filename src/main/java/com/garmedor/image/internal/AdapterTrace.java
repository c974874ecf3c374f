/*
 * Base for adapters that log messages with the optional source descriptor appended. Warnings are
 * logged at warn level, and other messages only when info logging is enabled.
 */
package com.garmedor.image.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AdapterTrace
{
	protected final String sourceDescriptor;
	protected final Logger logger;
	
	public AdapterTrace(final String sourceDescriptor, final Logger logger)
	{
		this.sourceDescriptor = sourceDescriptor;
		// A null logger falls back to one named after the runtime subclass, so callers may pass
		// null.
		this.logger = (logger != null) ? logger : LoggerFactory.getLogger(getClass());
	}//AdapterTrace()
	
	protected void trace(String msg, boolean warn)
	{ 
		if (logger != null) {
			if (warn) {
				if (sourceDescriptor != null) {
					msg += " " + sourceDescriptor;
				}
				logger.warn(msg);
			}
			else if (logger.isInfoEnabled()) {
				if (sourceDescriptor != null) {
					msg += " " + sourceDescriptor;
				}
				logger.info(msg);
			}
		}
	}//trace()

}//class AdapterTrace
