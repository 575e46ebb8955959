package com.ralvinix.zexemulator;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap: Robolectric's ParcelFileDescriptor lacks detachFd, which a device has. The caller
 * owns the descriptor afterwards, so this one no longer closes it, nor does its collected file.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    private static final List<Object> DETACHED = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (DETACHED) { DETACHED.add(ReflectionHelpers.getField(this, "file")); }
        ReflectionHelpers.setField(this, "closed", true);
        return fd;
    }
}
