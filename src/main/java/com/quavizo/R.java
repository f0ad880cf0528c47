package com.quavizo;

/** Declare the resource so we can load the quavizo.properties file */
public final class R {
    public static final class raw {
        public final static int quavizo_defaultproperties_35942871 = 2131165185;
        public final static int quavizo = 2131165184;
    }
}
