package kd.bos.isv.api;

import java.util.Map;

/**
 * Supplies the current ISV record (keys id, type, name, isvid), or null when it has none.
 */
public interface IISVService {

    Map<String, String> getCurrentISVInfo();
}
