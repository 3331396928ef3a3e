package ch.tachyon.sonics.core;

import ch.tachyon.sonics.TachyonSonics;

import java.io.File;

import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;

/**
 * Manages the class path of the JavaSound service provider jar files.
 *
 */
public class FileTypeSpiUtils {
  
  private static final String EXTENSION_DIR = "javasound-spi";

  /**
   * A private identity key, so only this class can pop what it pushed.
   */
  private static final Object spiKey = new Object();
  
  /**
   * Push onto the loader an instance of the classpath contained in Sonics javasound-spi directory's jar files.
   */
  public static void pushSpiClassPath() {
    // Push and pop must be paired, with the same key.
    ClassLoaderUtils.pushAllJarFiles(spiKey, new File(AppUtils.getApplicationDirectory(TachyonSonics.class), EXTENSION_DIR));
  }

  public static void popSpiClassPath() {
    ClassLoaderUtils.popClassPathFiles(spiKey);
  }
}
