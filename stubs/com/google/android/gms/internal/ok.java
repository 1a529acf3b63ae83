// Stand-in for a Google Play Services type (com.google.android.gms.internal.ok), which no registry here serves.
package com.google.android.gms.internal;

/** Empty: ImageManager only names it as a field type. */
public final class ok {
}
