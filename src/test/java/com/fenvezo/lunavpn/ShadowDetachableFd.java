package com.fenvezo.lunavpn;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Hands a descriptor's number over to its new owner (the native engine) and forgets it, so Java
 * never closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() throws ReflectiveOperationException {
        FileDescriptor descriptor = getFileDescriptor();
        // Reads the private number inside java.io.FileDescriptor; the JVM must allow reflective
        // access to it.
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        int number = fd.getInt(descriptor);
        Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregisterCleanup.setAccessible(true);
        // Keeps the cleaner from closing the number when the FileDescriptor is collected.
        unregisterCleanup.invoke(descriptor);
        // -1 marks the Java side as invalid, so a close there leaves the number open for its new
        // owner.
        fd.setInt(descriptor, -1);
        return number;
    }
}
