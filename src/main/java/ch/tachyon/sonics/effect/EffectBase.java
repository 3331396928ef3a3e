package ch.tachyon.sonics.effect;

import ch.tachyon.tunnel.plugin.opt.doc.ILicensed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public abstract class EffectBase implements ILicensed {

 @Override
 public final String getAuthor() {
  return "Example Audio";
 }

 @Override
 public final String getCopyright() {
  return "(C) 2011 - 2013 Example Audio";
 }

 @Override
 public final String getLicenseName() {
  return "Freeware Non-Commercial";
 }

 @Override
 public Reader getLicenseTerms() {
  // The absolute path is looked up from the classpath root, and the returned UTF-8 reader wraps
  // the stream, so the caller must close it.
  InputStream stream = EffectBase.class.getResourceAsStream("/META-INF/LICENSE");
  return new InputStreamReader( stream,
                                Charset.forName( "UTF-8" ) );
 }
}
