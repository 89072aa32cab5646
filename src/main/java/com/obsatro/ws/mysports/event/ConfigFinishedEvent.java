package com.obsatro.ws.mysports.event;

/**
 * Posted once the config JSON has been loaded and the URL provider set up from it, so the web
 * service URLs can be used.
 */
public class ConfigFinishedEvent {
}
