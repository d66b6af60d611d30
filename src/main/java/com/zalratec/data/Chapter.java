/*
 * Plain holder for one chapter: an id, its text and an integer index.
 */
package com.zalratec.data;

// 该类表示一个章节
public class Chapter {
    public String id;
    public String text;
    public int index;
}
