package com.galsanix.sdk.api;

import h.d.d.m_2;

import o.h0;

import s.a0.f_2;
import s.a0.i_2;
import s.a0.s_2;
import s.a0.w;
import s.d;

/**
 * EndPoint web service API.
 */
public interface EPWebservice {
    /**
     * The path parameter is the whole relative path, so the base URL decides the host.
     */
    @f_2("{endpoints_json}")
    d<m_2> getEndPoints(@s_2("endpoints_json") String url);

    /**
     * Streams the body rather than buffering it, so large files are not held in memory.
     */
    @w
    @f_2("{uri}")
    d<h0> download(
            @i_2("name") String name,
            @i_2("times") int times,
            @s_2(value = "uri", encoded = true) String uri);
}
