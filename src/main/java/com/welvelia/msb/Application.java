/*
 * Application class that adds nothing beyond what BaseApplication provides.
 */
package com.welvelia.msb;

import common.app.BaseApplication;

public class Application extends BaseApplication {
}
