/*
 * Holds fields only, with no methods: two static members shared by all instances, plus
 * per-instance context, executor, handler and map references.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.ok;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
   static final Object a = new Object();
   static HashSet b = new HashSet();
   Context c;
   ExecutorService e;
   Handler d;
   Map h;
   Map i;
   ok g;
   b f;
   Map j;

}
