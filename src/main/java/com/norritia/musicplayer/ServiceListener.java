/*
 * Receives a reset notice and numbered events that carry a Bundle of arguments.
 */
package com.norritia.musicplayer;

import android.os.Bundle;

interface ServiceListener {
    void onReset();
    void onEvent(int eventId, Bundle args);
}
