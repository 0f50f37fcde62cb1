package com.taldatec.common.image;

/**
 * image sample strategy
 */
public enum SampleMode {

    /**sample down while keep the full view of bigger edge, whose smaller edge may be a little undersize */
    FIT_INSIDE,

    /** sample down while make sure both edge are bigger enough, whose bigger edge may beyond the view */
    CROP,
}
