/*
 * A Volley string request whose form body is built from its own URL's query string. Callers put
 * the parameters in the URL, and getParams copies each name, with its first value, into the map
 * that Volley encodes.
 */
package com.obronex.nhbx.aligames;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that posts its URL's query parameters as its form.
 */
public class StringFormRequest extends StringRequest {
    public StringFormRequest (int method, String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams () {
        Map<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(getUrl());
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
