package com.google.firebase.crashlytics.internal.common;

import java.io.InputStream;

interface y_2 {

    String a();

    InputStream b();

    J2.A_2.d_2.b_2 c();
}
