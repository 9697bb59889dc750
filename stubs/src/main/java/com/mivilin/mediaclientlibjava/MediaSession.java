// Stand-in for the media client library's MediaSession (com.mivilin.mediaclientlibjava): a type only.
package com.mivilin.mediaclientlibjava;

public class MediaSession {
}
