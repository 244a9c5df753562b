/*
 * Analytics tracker identifiers; the main activity requests APP_TRACKER.
 */
package com.valvorio.soundrecorder;

public enum TrackerId {
    APP_TRACKER, 
    GLOBAL_TRACKER, 
    ECOMMERCE_TRACKER, 
    
}
