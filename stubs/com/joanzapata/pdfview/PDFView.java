/*
 * STAND-IN for the PDF renderer library com.joanzapata.pdfview, which is not available here. It
 * keeps the calls that the app makes (fromFile, the configurator, load, getCurrentPage and the two
 * listeners). load() really opens the file with pdfbox-android and reports its page count, but no
 * page is ever drawn.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {

    private int currentPage;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Nothing turns pages here, so after load this stays at the default page; the library's view
     * updates it as the user scrolls.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /**
         * The argument is ignored, as in showMinimap, enableSwipe and swipeVertical below, while
         * the library applies each of these settings to its view.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Opens the file, then tells the listeners its page count and the default page, on the
         * caller's thread. A missing file or one that is not a PDF throws IllegalStateException.
         */
        public void load() {
            PDFBoxResourceLoader.init(getContext());
            int pageCount;
            try {
                PDDocument document = PDDocument.load(file);
                try {
                    pageCount = document.getNumberOfPages();
                } finally {
                    document.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open " + file, e);
            }
            currentPage = defaultPage;
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
    }
}
