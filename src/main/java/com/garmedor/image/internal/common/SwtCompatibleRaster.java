package com.garmedor.image.internal.common;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Byte raster whose data can be handed to SWT as it is; the protected WritableRaster constructor
 * is why this class exists.
 */
class SwtCompatibleRaster extends WritableRaster {

  SwtCompatibleRaster(SampleModel sampleModel, DataBuffer dataBuffer, Point origin) {
    super(sampleModel, dataBuffer, origin);
  }

  /**
   * Returns the byte storage of bank 0 itself, not a copy.
   */
  byte[] getDataStorage() {
    // Assumes a DataBufferByte; other buffer types throw ClassCastException. Writes to the
    // returned array change the raster.
    return ((DataBufferByte) getDataBuffer()).getData();
  }
}
