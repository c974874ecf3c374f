/*
 * Lazily builds one CMYK color space shared by all callers under the class lock. It loads an ICC
 * profile from the classpath, then from the working directory, and falls back to
 * SimpleCMYKColorSpace when loading fails with an IOException.
 */
package com.garmedor.image.internal.common;

import com.sun.media.jai.util.SimpleCMYKColorSpace;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ColorSpaceUtil {
  static private final Logger LOG = LoggerFactory.getLogger(ColorSpaceUtil.class.getName());
  
  private static final String ICC_PROFILE_FILE = "/CMYK.icc";
  private static ColorSpace cmykCS = null;

  public static final synchronized ColorSpace getCMYKColorSpace()  {
    if( cmykCS == null ) {
      InputStream in = null;
      try {
        in = ColorSpaceUtil.class.getResourceAsStream(ICC_PROFILE_FILE);
        // A missing file throws FileNotFoundException, an IOException, which is logged below
        // before the fallback.
        if( in == null ) {
          in = new FileInputStream("." + ICC_PROFILE_FILE);
        }
        ICC_Profile profile = ICC_Profile.getInstance(in);
        cmykCS = new ICC_ColorSpace(profile);
      } catch( IOException e ) {
        LOG.error("Failed to load CMYK profile", e);
      } finally {
        IOUtil.closeSilent(in);
      }
      if( cmykCS == null ) {
        cmykCS = SimpleCMYKColorSpace.getInstance( );
      }
    }
    return cmykCS;
  }
}
