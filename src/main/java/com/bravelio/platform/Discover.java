package com.bravelio.platform;

/**
 * The engine's discovery record, kept by startDiscovery for a restart.
 */
public class Discover {
}
