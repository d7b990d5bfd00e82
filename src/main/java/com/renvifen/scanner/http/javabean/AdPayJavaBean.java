package com.renvifen.scanner.http.javabean;

/**
 * Answer of the ad switch: editiongg 1 means ads are on.
 */
public class AdPayJavaBean {

    private int editiongg;

    public int getEditiongg() {
        return editiongg;
    }
}
