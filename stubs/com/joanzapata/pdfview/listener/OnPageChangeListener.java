/*
 * STAND-IN for the PDF renderer library com.joanzapata.pdfview (see PDFView).
 */
package com.joanzapata.pdfview.listener;

/**
 * Told which page is shown.
 */
public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
