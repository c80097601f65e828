package kd.bos.isv;

/**
 * ISV parameters: the ISV check is on.
 */
public class IsvParamCache {

    public static boolean getIsvCheck() {
        return true;
    }
}
