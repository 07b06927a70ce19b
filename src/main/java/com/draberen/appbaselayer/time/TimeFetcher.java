/*
 * Base for time sources run as a Callable, so an executor can call fetchTime; the protocol
 * argument is not stored, only the url.
 */
package com.draberen.appbaselayer.time;

import java.util.concurrent.Callable;

abstract class TimeFetcher implements Callable<ReferenceTime> {
    protected String url;

    abstract ReferenceTime fetchTime();

    public TimeFetcher(String protocol, String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public ReferenceTime call() {
        return fetchTime();
    }
}
