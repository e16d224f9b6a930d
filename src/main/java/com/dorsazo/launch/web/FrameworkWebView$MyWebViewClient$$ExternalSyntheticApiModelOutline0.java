package com.dorsazo.launch.web;

/**
 * Empty final class declaring no fields or methods of its own.
 */
public final class FrameworkWebView$MyWebViewClient$$ExternalSyntheticApiModelOutline0 {}
