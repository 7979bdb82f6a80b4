package com.zalrenex.util;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

/**
 * Serves the files under wwwRoot over HTTP from the moment it is made, until stop().
 */
public class NanoHTTPD extends SimpleWebServer {
	public NanoHTTPD(int port, File wwwRoot) throws IOException {
		super(null, port, wwwRoot, true);
		start();
	}
}
