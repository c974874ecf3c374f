package com.garmedor.image.internal;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;

import org.slf4j.Logger;

public class WarnAdapter extends AdapterTrace implements IIOReadWarningListener {

    public WarnAdapter(String name, Logger logger) {
        super(name, logger);
    }

    /**
     * TraceIIO: issues a minor warning about possible data loss during
     * decoding.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param warning the warning String.
     */
    @Override
    public void warningOccurred(ImageReader source, String warning) {
    	// The warning text is logged as it is, without the reader, and only when the warn level is
    	// on.
    	if(logger.isWarnEnabled())
    		logger.warn(warning);
    }
}
