// Stand-in for a Google Play Services type (com.google.android.gms.common.images.b), which no registry here serves.
package com.google.android.gms.common.images;

/** Empty: ImageManager only names it as a field type. */
final class b {
}
