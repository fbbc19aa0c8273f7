package com.norritia.musicplayer;

import android.os.Bundle;

/**
 * itemIndexes is varargs; when callers pass none, it is an empty array.
 */
interface ServiceEventListener {
  public void onUpdate(int itemCount, Bundle itemIds, int... itemIndexes);
}
