/*
 * Forwards each EventSink call unchanged to a delegate. setDelegate must run before any event,
 * since the delegate starts as null.
 */
package com.selratix.wz_downloader;

import io.flutter.plugin.common.EventChannel;

class DownloaderEventSink implements EventChannel.EventSink {
    private EventChannel.EventSink delegate;

    /**
     * Replacing the delegate redirects all later events; earlier ones are not replayed.
     */
    public void setDelegate(EventChannel.EventSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object event) {
        delegate.success(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        delegate.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void endOfStream() {
        delegate.endOfStream();
    }
}
