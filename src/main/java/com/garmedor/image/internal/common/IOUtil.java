/*
 * Reads or writes a byte range through RandomAccessFile, and closes streams while logging and
 * swallowing any close failure.
 */
package com.garmedor.image.internal.common;

import com.garmedor.image.internal.ImageLog;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.ImageInputStream;

public final class IOUtil {

  public static final byte[] readData(final File file, final int offset, final int length)
      throws IOException {
    if( offset < 0 || length < 0 ) {
      throw new IllegalArgumentException("Invalid offset/length: " + offset
                                         + '/' + length);
    }
    
    RandomAccessFile accessFile = new RandomAccessFile(file, "r");
    try {
      // The file is opened first, so a missing file still throws for length 0.
      if( length == 0 )
        return new byte[0];

      // If the file is shorter than offset, skipBytes stops at the end and the first read returns
      // -1, which raises EOFException.
      accessFile.skipBytes(offset);
      final byte[] data = new byte[length];
      // read may return fewer bytes than asked, so the loop repeats until length bytes have
      // arrived.
      for (int i = 0; i < length; ) {
        final int read = accessFile.read(data, i, length - i);
        if( read < 0 ) {
          throw new EOFException("Unexpected end of file: " + file);
        }
        i += read;
      }
      return data;

    } finally {
      closeSilent(accessFile);
    }
  }

  public static final void saveData(byte[] bytes, File file, int offset,
      int length) throws IOException, NullPointerException, IllegalArgumentException {
    if( bytes == null ) {
      throw new NullPointerException("data");
    }
    // Comparing offset > bytes.length - length avoids the int overflow that offset + length could
    // hit. offset indexes the array, not the file, and writing always starts at file position 0.
    if( offset < 0 || length < 0 || offset > bytes.length - length ) {
      throw new IllegalArgumentException("Invalid offset/length: " + offset
                                         + '/' + length);
    }
    // Mode rw does not truncate, so bytes of a longer existing file beyond length stay in place.
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    try {
      raf.write(bytes, offset, length);
    }
    finally {
      raf.close();
    }
  }

  /**
   * A null argument is ignored, and close errors are logged as warnings, not rethrown.
   */
  public static final void closeSilent(final Closeable closeable) {
    if( closeable != null ) {
      try {
        closeable.close();
      } catch( IOException e ) {
        ImageLog.warn(new StringBuilder("Failed to close: ").append(closeable).toString(),e);
      }
    }
  }

  public static void closeSilent(ImageInputStream imageInputStream) {
    if( imageInputStream != null ) {
      try {
        imageInputStream.close();
      } catch( IOException e ) {
        ImageLog.warn(new StringBuilder("Failed to close: ").append(imageInputStream).toString(),e);
      }
    }
  }

  private IOUtil() {}
}
