package com.dorvovo.tfidf;

/**
 * A document's path and how far its TF-IDF score lies from the queried document's.
 */
public class DocDiff {
    private final String path;
    /**
     * Smaller means closer; sortDoc returns documents in ascending order of this value.
     */
    private final double diff;

    public DocDiff(String path, double diff) {
        this.path = path;
        this.diff = diff;
    }

    public String getPath() {
        return path;
    }

    public double getDiff() {
        return diff;
    }
}
