/*
 * The reader fills the fields directly; the length header is not kept.
 */
package com.evralix.gdusocketmodel;

/**
 * One frame of the drone link: the header fields and the content that follows them.
 */
public class GduFrame {
    public byte frame_cmd;
    public byte frame_serial;
    public byte frame_status;
    public byte[] frame_content;
}
