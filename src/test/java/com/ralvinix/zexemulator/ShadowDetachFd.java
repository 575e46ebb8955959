package com.ralvinix.zexemulator;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Host gap: Robolectric's ParcelFileDescriptor lacks detachFd, which a device has. */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() { return getFd(); }
}
