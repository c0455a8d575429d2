package com.appyet.metadata;

/**
 * The theme: dark or light, and the colours of the bars and buttons ("#RRGGBB").
 */
public class MetadataTheme {

	public boolean IsDarkTheme;
	public String ActionBarBgColor;
	public String FloatActionButtonBgColor;
}
