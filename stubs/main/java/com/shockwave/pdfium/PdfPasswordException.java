/*
 * Stand-in for com.shockwave.pdfium.PdfPasswordException of the Pdfium wrapper (pdfium-android), which
 * the app cannot use here (see PdfiumCore in this folder). PdfiumCore.newDocument throws it when a
 * PDF is encrypted and the password is missing or wrong.
 */
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {
    public PdfPasswordException() {
        super();
    }

    public PdfPasswordException(String detailMessage) {
        super(detailMessage);
    }
}
