package com.mivorio.dev455392.app1026522;

import android.app.Application;

/**
 * Stand-in for the push-messaging client's application base class: no push service is reached here, so it is a
 * plain Application.
 */
public class AirBopApplication extends Application {
}
