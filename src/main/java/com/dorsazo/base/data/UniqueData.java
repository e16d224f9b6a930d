/*
 * Abstract base holding an immutable uri string, supplied by subclasses through its constructor.
 */
package com.dorsazo.base.data;

public abstract class UniqueData {
    public final String uri;

    protected UniqueData(String uri) {
        this.uri = uri;
    }
}
