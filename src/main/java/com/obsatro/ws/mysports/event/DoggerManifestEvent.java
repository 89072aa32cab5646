package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;

/**
 * Response to a manifest upload: the files the watch should download, delete, retain or poll for,
 * with the poll location in the Location header.
 */
public class DoggerManifestEvent extends HttpResponseEvent {
}
