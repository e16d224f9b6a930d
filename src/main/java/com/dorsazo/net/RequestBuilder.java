package com.dorsazo.net;

import com.dorsazo.data.Lookup;

import okhttp3.Request;

/**
 * Builds the request for one lookup node, so a lambda can implement it.
 */
public interface RequestBuilder {

    Request build(Lookup.Node node) throws NetCoreException;

}
