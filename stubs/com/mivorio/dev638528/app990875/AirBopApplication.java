package com.mivorio.dev638528.app990875;

import android.app.Application;

/**
 * Stand-in for the AirBop push client's Application, the base of MivorioApplication. Push
 * registration is an outside service that is not rebuilt here, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
