package cn.ss911.android.mi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Built from the application id plus the MIPUSH_RECEIVE permission suffix.
         */
        public static final String MIPUSH_RECEIVE = "cn.ss911.android.mi.permission.MIPUSH_RECEIVE";
    }
}
