package com.dorsazo.base.data;

/**
 * Unique data that also carries the etag of the resource behind it.
 */
public abstract class UniqueResource extends UniqueData {
    public final String etag;

    protected UniqueResource(String uri, String etag) {
        super(uri);
        this.etag = etag;
    }
}
