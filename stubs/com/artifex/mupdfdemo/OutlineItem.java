/*
 * Stand-in for com.artifex.mupdfdemo.OutlineItem of the MuPDF viewer (PDF renderer; no registry
 * serves it): one entry of a PDF's outline. The stand-in viewer reads no outline, so it makes none.
 */
package com.artifex.mupdfdemo;

public class OutlineItem {
	public String title;
}
