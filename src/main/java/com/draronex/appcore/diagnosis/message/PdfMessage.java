package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Sent (code 23) when no PDF viewer is installed: where to get one.
 */
public class PdfMessage implements Serializable {
    public String pdfReaderUrl;
}
