/*
 * Part of the media session stand-in: replaces Robolectric's own shadow of MediaController, whose
 * getters and callbacks hold fields that a test sets, so that MediaController's own code talks to
 * the session kept by ShadowMediaSessionService.
 */
package com.obvizo.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowRealMediaController {
}
