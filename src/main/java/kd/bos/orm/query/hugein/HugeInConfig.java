package kd.bos.orm.query.hugein;

public class HugeInConfig {

    /** The most values an "in" condition may hold: the property orm.in.maxsize, default 10000. */
    public static int inMaxSize() {
        return Integer.getInteger("orm.in.maxsize", 10000);
    }
}
