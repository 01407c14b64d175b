/*
 * STAND-IN for the PDF renderer library com.joanzapata.pdfview (see PDFView).
 */
package com.joanzapata.pdfview.listener;

/**
 * Told once the document has been opened.
 */
public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);

    /**
     * Kept because ViewReportActivity implements it. The stand-in never calls it: a file that
     * cannot be opened makes load() throw instead.
     */
    void loadFailed();
}
