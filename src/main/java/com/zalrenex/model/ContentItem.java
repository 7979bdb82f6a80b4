package com.zalrenex.model;

/**
 * One item of a browse result; the native stack fills its fields.
 */
public class ContentItem {
	public String title;
	public String url;
}
