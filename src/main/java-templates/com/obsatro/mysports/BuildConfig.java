package com.obsatro.mysports;

import com.obsatro.util.Logger;

/**
 * Build constants, written by the build from pom.xml (templating-maven-plugin).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "${app.package}";
    public static final String BUILD_TYPE = "${app.buildType}";
    public static final String FLAVOR = "${app.flavor}";
    public static final int VERSION_CODE = ${app.versionCode};
    public static final String VERSION_NAME = "${project.version}";
    public static final Logger.LogLevel MINIMUM_LOG_LEVEL = Logger.LogLevel.DEBUG;
}
