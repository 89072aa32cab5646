package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to polling a manifest location for files that were not ready at upload time.
 */
public class DoggerManifestPollEvent extends HttpResponseEvent {
}
