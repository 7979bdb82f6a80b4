/*
 * Contract for reading, setting and bounding volume, plus a listener for volume and mute changes.
 */
package com.zalrenex.impl;

public interface VolumeControl {
    public interface VolumeListener {
        public int onVolumeChange(int volume, int mute);
    }

    public int getVolume();
    public int setVolume(int volume);
    public int getVolumeMax();
    public int addVolumeListener(VolumeListener listener);
}
