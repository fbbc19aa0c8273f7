package com.norritia.musicplayer;

import android.os.Bundle;

/**
 * pages is varargs; when callers pass none, it is an empty array.
 */
interface ServiceEventListener {
  public void onUpdate(int what, Bundle args, int... pages);
}
