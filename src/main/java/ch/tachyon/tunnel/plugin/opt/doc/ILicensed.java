package ch.tachyon.tunnel.plugin.opt.doc;

import java.io.Reader;

/**
 * Implemented by a plugin that states its author and licence.
 */
public interface ILicensed {

    String getAuthor();

    String getCopyright();

    String getLicenseName();

    /**
     * @return the full licence text; the caller closes the reader
     */
    Reader getLicenseTerms();
}
