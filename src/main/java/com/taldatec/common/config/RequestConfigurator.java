package com.taldatec.common.config;

import com.taldatec.request.Requester;

/**
 * Passed to RequesterFactory.create to set up each new Requester (threads, cache options).
 */
public interface RequestConfigurator {

    void apply(Requester requester);
}
