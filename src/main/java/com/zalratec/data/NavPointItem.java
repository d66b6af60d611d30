/*
 * Plain holder pairing a navigation point's id with its text.
 */
package com.zalratec.data;

// navpoint 对象
public class NavPointItem {
    public String id;
    public String text;
}
